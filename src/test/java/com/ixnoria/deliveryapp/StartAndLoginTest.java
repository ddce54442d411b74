/*
 * Robolectric tests drive the app's entry screens end to end: the splash screen's label sync and
 * timed routing, the language list with its save and restart, the login screen's number check and
 * password login, the offer to set a password through a code screen, and the forgot-password flow
 * that hands the reset number back to login. Each test starts activities with the base class's
 * helpers and then checks what lands in PreferenceData, toasts, dialogs and started intents.
 * Network replies arrive asynchronously, so steps wait with await instead of asserting right after
 * a click. Child screens' answers are fed back with receiveResult.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.data.PreferenceData;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Start routing, language choice, login and forgot password. */
public class StartAndLoginTest extends AppTestBase {

    /**
     * The splash screen first stores the form labels, then routes after four seconds: to language
     * choice on a first run, to login once the app has been opened, and to Home once a user is
     * logged in. Each later case builds a fresh splash activity, because the route is chosen anew
     * on each start.
     */
    @Test
    public void splashSyncsLabelsAndRoutesAfterFourSeconds() throws Exception {
        Activity splash = start(SplashScreenActivity.class, null);
        // The label sync runs in the background, so the test polls until the stored labels JSON
        // holds the login screen's key.
        await(() -> app.getPreferenceData().getLabelMasterData().contains("MobileLoginScreen"));
        assertEquals("Please wait...", app.please_wait);

        // Idling 3.9 s of virtual time must start nothing. routeAfterFourSeconds then idles
        // another full 4 s, so the route is only read once the delay has certainly passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals(LanguageSettingsActivity.class.getName(), routeAfterFourSeconds(splash));
        assertTrue(splash.isFinishing());

        // Marking the app as opened once moves a new splash's route from language choice to
        // LoginActivity.
        app.getPreferenceData().setApplicationOpenedStatus(true);
        assertEquals(LoginActivity.class.getName(), routeAfterFourSeconds(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));

        // Logging in as user 50000004 moves the route on to HomeActivity.
        login("50000004", "pharma123");
        assertEquals(HomeActivity.class.getName(), routeAfterFourSeconds(Robolectric.buildActivity(SplashScreenActivity.class).setup().get()));
    }

    /**
     * The language list comes from the service with two rows. Ticking the second row and saving
     * writes "ar" to the default shared preferences, marks the app as opened, toasts the language
     * name, starts the splash screen again and kills the process. ShadowProcess records that kill.
     */
    @Test
    public void languageIsListedTickedAndSavedThenAppRestartsAtSplash() {
        LanguageSettingsActivity screen = start(LanguageSettingsActivity.class, null);
        RecyclerView list = screen.findViewById(R.id.recycler_view);
        // The list fills asynchronously, so the test waits until both rows are laid out before
        // clicking one.
        await(() -> list.getChildCount() == 2);
        assertTrue(app.getPreferenceData().getLanguageMasterData().contains("\"Code\":\"ar\""));

        // Row index 1 is the Arabic entry, as the saved "ar" code below confirms.
        list.getChildAt(1).performClick();
        screen.findViewById(R.id.save_language_tv).performClick();

        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(app).getString("locale_settings", ""));
        assertTrue(app.getPreferenceData().isApplicationOpenedOnce());
        assertEquals("Application language changed to العربية", ShadowToast.getTextOfLatestToast());
        Intent restart = nextStarted(screen);
        assertEquals(SplashScreenActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // Back: from the drawer (INTENT_FROM 101) it just closes; otherwise it opens Home.
        LanguageSettingsActivity fromDrawer = start(LanguageSettingsActivity.class,
                new Intent(app, LanguageSettingsActivity.class).putExtra("INTENT_FROM", Constants.INTENT_FROM_HOME_LANGUAGE_SETTING));
        fromDrawer.findViewById(R.id.back_icon_img).performClick();
        assertTrue(fromDrawer.isFinishing());
        assertNull(shadowOf(fromDrawer).getNextStartedActivity());
        LanguageSettingsActivity other = start(LanguageSettingsActivity.class, null);
        other.findViewById(R.id.back_icon_img).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted(other).getComponent().getClassName());
    }

    @Test
    public void languageScreenKeepsItsCachedListOfflineAndDoneWaitsForAChoice() {
        // The cache is seeded before the screen starts, so the screen has something to show when
        // every refresh fails.
        app.getPreferenceData().setLanguageMasterData("{\"Languages\":[{\"Code\":\"ar\",\"Name\":\"العربية\"}]}");
        goOffline(); // every refresh fails
        LanguageSettingsActivity screen = start(LanguageSettingsActivity.class, null);
        // A failed refresh neither closes the screen nor clears the cached row.
        assertFalse(screen.isFinishing());
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.recycler_view)).getChildCount());
        // The cached list holds no language of the app's, and none is ticked yet.
        screen.findViewById(R.id.save_language_tv).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void loginChecksFullNumberThenLogsInWithPassword() throws Exception {
        // Labels are synced first, the way the splash screen would do before login.
        syncLabels();
        LoginActivity screen = start(LoginActivity.class, null);
        EditText number = screen.findViewById(R.id.mobile_number_etv);
        EditText password = screen.findViewById(R.id.password_etv);

        // Fewer than 8 digits: no check; the login button only says the number is not valid.
        for (char digit : "5999999".toCharArray()) {
            number.append(String.valueOf(digit));
        }
        screen.findViewById(R.id.login_tv).performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Please enter a valid 8-digit mobile number", ShadowToast.getTextOfLatestToast());

        // The eighth digit completes 59999999. The registration check then runs with no button
        // press, and its answer comes as an alert. Passing null to awaitAlert accepts any
        // AlertDialog.
        number.append("9");
        assertEquals("This number is not registered", message(awaitAlert(null)));
        assertFalse(password.isEnabled());

        // setText replaces the whole number. A registered number enables the password field and
        // shows the optional login layout.
        number.setText("50000001");
        await(() -> password.isEnabled());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.optional_login_layout).getVisibility());

        // A wrong password only toasts, and the user stays logged out.
        password.setText("wrong12");
        screen.findViewById(R.id.login_tv).performClick();
        await(() -> "Invalid mobile number or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(app.getPreferenceData().isUserLoggedIn());

        // The right password finishes the login screen, starts Home and stores the session: a
        // 32-character token, token type "bearer", role 5, user 1 and the user's name.
        password.setText("driver123");
        screen.findViewById(R.id.login_tv).performClick();
        await(screen::isFinishing);
        assertEquals(HomeActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        PreferenceData data = app.getPreferenceData();
        assertTrue(data.isUserLoggedIn());
        assertEquals(32, data.getAccessToken().length());
        assertEquals("bearer", data.getTokenType());
        assertEquals("5", data.getRoleID());
        assertEquals("1", data.getUserID());
        assertEquals("Ahmad Hassan", data.getUserName());
    }

    /**
     * Number 50000005 is registered but has no password. Its check offers to set one through a
     * code screen, and after the password is set the number is checked again.
     */
    @Test
    public void numberWithoutPasswordAsksToSetOneThroughOtp() {
        LoginActivity screen = start(LoginActivity.class, null);
        ((EditText) screen.findViewById(R.id.mobile_number_etv)).setText("50000005");
        AlertDialog offer = awaitAlert(null);
        assertEquals(app.getString(R.string.password_alert), message(offer));
        assertFalse(screen.findViewById(R.id.password_etv).isEnabled());

        // Accepting the offer starts OTPVerifyActivity for a result, with the number and country
        // code 965, and keeps a four-digit code in preferences.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowActivity.IntentForResult otp = awaitStartedForResult(screen);
        assertEquals(OTPVerifyActivity.class.getName(), otp.intent.getComponent().getClassName());
        assertEquals("50000005", otp.intent.getStringExtra("MOBILE"));
        assertEquals("965", otp.intent.getStringExtra("COUNTRY_CODE"));
        assertTrue(app.getPreferenceData().getTempOTP().matches("\\d{4}"));

        // OTP verified -> SetPassword for this user; password set -> the number is checked again.
        shadowOf(screen).receiveResult(otp.intent, Activity.RESULT_OK, new Intent());
        // SetPassword receives the user ID 5 from the check's reply along with the number.
        Intent setPassword = nextStarted(screen);
        assertEquals(SetPasswordActivity.class.getName(), setPassword.getComponent().getClassName());
        assertEquals("5", setPassword.getStringExtra("UserID"));
        assertEquals("50000005", setPassword.getStringExtra("MOBILE"));
        // A RESULT_OK from SetPassword triggers a fresh number check. Its alert is a new dialog,
        // so awaitAlert(offer) waits for one that is not the first.
        shadowOf(screen).receiveResult(setPassword, Activity.RESULT_OK, null);
        awaitAlert(offer);
    }

    @Test
    public void forgotPasswordSendsOtpThenReturnsNumberToLogin() {
        ForgotPasswordActivity forgot = start(ForgotPasswordActivity.class, null);
        EditText number = forgot.findViewById(R.id.mobile_number_etv);
        number.setText("59999999");
        // The toast text comes from the app's string resource, not from the synced labels.
        await(() -> app.getString(R.string.number_not_registered_alert_text).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(forgot).getNextStartedActivity());

        number.setText("50000001");
        ShadowActivity.IntentForResult first = awaitStartedForResult(forgot);
        // Back from the code screen, another number is checked afresh.
        shadowOf(forgot).receiveResult(first.intent, Activity.RESULT_CANCELED, null);
        // After the cancelled code screen, a new number is checked again and starts its own code
        // screen.
        number.setText("50000004");
        ShadowActivity.IntentForResult otp = awaitStartedForResult(forgot);
        assertEquals(OTPVerifyActivity.class.getName(), otp.intent.getComponent().getClassName());
        assertEquals("50000004", otp.intent.getStringExtra("MOBILE"));
        assertTrue(app.getPreferenceData().getTempOTP().matches("\\d{4}"));

        shadowOf(forgot).receiveResult(otp.intent, Activity.RESULT_OK, new Intent());
        Intent setPassword = nextStarted(forgot);
        assertEquals(SetPasswordActivity.class.getName(), setPassword.getComponent().getClassName());
        assertEquals("4", setPassword.getStringExtra("UserID"));
        // Once SetPassword succeeds, the forgot screen returns the reset number to its caller and
        // finishes.
        shadowOf(forgot).receiveResult(setPassword, Activity.RESULT_OK, null);
        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
        Intent back = shadowOf(forgot).getResultIntent();
        assertEquals("50000004", back.getStringExtra("MOBILE"));

        // Login: a checked number shows "forgot password"; its result puts the reset number in.
        LoginActivity login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.mobile_number_etv)).setText("50000001");
        // The forgot-password link is awaited, because it appears only after the number check has
        // answered.
        await(() -> login.findViewById(R.id.forgot_password_tv).isShown());
        login.findViewById(R.id.forgot_password_tv).performClick();
        ShadowActivity.IntentForResult toForgot = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(ForgotPasswordActivity.class.getName(), toForgot.intent.getComponent().getClassName());
        // The forgot screen's result intent is fed back to login, which puts 50000004 in place of
        // the 50000001 that was typed.
        shadowOf(login).receiveResult(toForgot.intent, Activity.RESULT_OK, back);
        assertEquals("50000004", ((TextView) login.findViewById(R.id.mobile_number_etv)).getText().toString());
    }

    /**
     * Idles the main looper for four seconds of virtual time so the splash screen's delayed route
     * runs. It then returns the class name of the activity that was started.
     */
    private static String routeAfterFourSeconds(Activity splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return nextStarted(splash).getComponent().getClassName();
    }

    /** The form labels, synced as the splash screen does. */
    private void syncLabels() {
        // The one-element array lets the lambda callback store the bundle, because a lambda may
        // only capture effectively final locals. A bundle whose flag is false never satisfies the
        // wait.
        NWResultBundle[] result = new NWResultBundle[1];
        new NWTransactionTask(app, Constants.T_SYNC_LABELS, "http://api.example/api/FormLabels", false, false, "", b -> result[0] = b)
                .execute(new JSONObject());
        await(() -> result[0] != null && result[0].flag);
    }

    /** Waits for a yes/no dialog other than the given one. */
    private static AlertDialog awaitAlert(AlertDialog previous) {
        // Both conditions read the latest dialog again on each poll. The identity check skips the
        // dialog passed in, so null accepts any AlertDialog.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog() != previous);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(previous, dialog);
        return dialog;
    }

    private static String message(Dialog dialog) {
        // The message is read from the platform's android.R.id.message view inside the dialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ShadowActivity.IntentForResult awaitStartedForResult(Activity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // getNextStartedActivityForResult removes the entry it returns. The value is therefore
        // stored in the same call that tests it, or it would be lost.
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0];
    }
}
