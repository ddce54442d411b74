/*
 * Sends requests through NWTransactionTask to the local server and checks each NWResultBundle's
 * flag, message, object and exceptionCode. The cases are a success, a refusal, replies without the
 * expected keys, an unknown path, unauthorised access, no connectivity and a stopped server. The
 * parser's side effects on stored preferences are checked as well: login state, label data and the
 * kept OTP. The last test shows that an expired session clears the login fields but keeps the
 * opened-once flag and the covered distance.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.data.PreferenceData;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.net.utils.NWUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Parser's branches and NWTransactionTask's failure codes, through the task; session expiry and clearData. */
public class NetworkRulesTest extends AppTestBase {

    private static final String API = "http://api.example/api/";
    /**
     * MATRIX returns JSON that the parser rejects with the JSON error code, whatever task type
     * asks for it.
     */
    private static final String MATRIX = "http://maps.example/maps/api/distancematrix/json?origins=29.3,47.9&destinations=29.4,48.0";

    @Test
    public void parserBranchesOnStatusAndMissingKeys() throws Exception {
        NWResultBundle ok = request(Constants.T_COMMON_POST, API + "user/forgotpassword", new JSONObject().put("MobileNumber", "50000004"));
        assertTrue(ok.flag);
        assertEquals("Mobile number is registered", ok.message);
        // On success, object carries the reply's payload, here user 4.
        assertEquals(4, ((JSONObject) ok.object).getInt("UserID"));

        NWResultBundle refused = request(Constants.T_COMMON_POST, API + "user/forgotpassword", new JSONObject().put("MobileNumber", "59999999"));
        assertFalse(refused.flag);
        assertEquals("Mobile number is not registered", refused.message);
        // A refusal passes on the server's message and leaves object null.
        assertNull(refused.object);

        NWResultBundle noStatus = request(Constants.T_COMMON_POST, MATRIX, new JSONObject());
        assertFalse(noStatus.flag);
        assertEquals(NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON), noStatus.message);
        assertFalse(request(Constants.T_SYNC_LABELS, MATRIX, new JSONObject()).flag);
        // A failed label sync stores nothing, so the label data stays empty.
        assertEquals("", app.getPreferenceData().getLabelMasterData());

        // Login: a refusal or a reply without the token keys leaves the user logged out.
        NWResultBundle wrong = request(Constants.T_LOGIN, API + "user/login", new JSONObject().put("Username", "50000001").put("Password", "x"));
        assertEquals("Invalid mobile number or password", wrong.message);
        // The forgotpassword reply succeeds but has none of the token keys that login parsing
        // needs.
        NWResultBundle noToken = request(Constants.T_LOGIN, API + "user/forgotpassword", new JSONObject().put("MobileNumber", "50000004"));
        assertFalse(noToken.flag);
        assertEquals(NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_JSON), noToken.message);
        assertFalse(app.getPreferenceData().isUserLoggedIn());

        // OTP: the code of a successful reply is kept; a refusal keeps the earlier one.
        NWResultBundle sent = request(Constants.T_OTP_REQUEST, API + "user/sendotp", new JSONObject().put("PhoneNumber", "50000005"));
        String code = ((JSONObject) sent.object).getString("OTPCode");
        // The OTP code from a successful send is stored in preferences.
        assertEquals(code, app.getPreferenceData().getTempOTP());
        NWResultBundle notSent = request(Constants.T_OTP_RESEND_REQUEST, API + "user/resendotp", new JSONObject().put("PhoneNumber", "59999999"));
        assertFalse(notSent.flag);
        // The refused resend leaves the stored OTP as it was.
        assertEquals(code, app.getPreferenceData().getTempOTP());
    }

    @Test
    public void failedRequestsCarryTheirCode() throws Exception {
        NWResultBundle unknown = request(Constants.T_COMMON_POST, API + "no/such/path", new JSONObject());
        assertFailure(Constants.EXCEPTION_CODE_FOR_REQUEST_ERROR, unknown);
        // driver/orders is rejected as unauthorised here, because no login happened in this test.
        assertFailure(Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS, request(Constants.T_COMMON_POST, API + "driver/orders", new JSONObject()));

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is saved so that connectivity can be restored afterwards.
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        NWResultBundle offline = request(Constants.T_COMMON_POST, API + "user/forgotpassword", new JSONObject().put("MobileNumber", "50000004"));
        assertFalse(offline.flag);
        assertEquals(app.getString(R.string.no_nw_connection), offline.message);
        // Being offline is reported with the no-connection text and code 0, not with an exception
        // code.
        assertEquals(0, offline.exceptionCode);

        shadowOf(connectivity).setActiveNetworkInfo(active);
        // Once the server is stopped, the same request fails with the server-down code.
        server.stop();
        assertFailure(Constants.EXCEPTION_CODE_FOR_SERVER_DOWN,
                request(Constants.T_COMMON_POST, API + "user/forgotpassword", new JSONObject().put("MobileNumber", "50000004")));
    }

    @Test
    public void expiredSessionClearsLoginButKeepsCoreSettings() throws Exception {
        login("50000004", "pharma123");
        PreferenceData data = app.getPreferenceData();
        data.setDriverCoveredDistance(1234.5f);
        // A token the server rejects makes the first authorised request on HomeActivity fail.
        data.setAccessToken("expired");

        HomeActivity home = start(HomeActivity.class, null);
        await(home::isFinishing);
        assertEquals(NWUtils.getMessage(Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS), ShadowToast.getTextOfLatestToast());
        assertFalse(data.isUserLoggedIn());
        assertEquals("", data.getAccessToken());
        assertEquals("", data.getRoleID());
        assertEquals("", data.getUserDetailsJsonString());
        // Settings outside the session survive the clearing.
        assertTrue(data.isApplicationOpenedOnce());
        assertEquals(1234.5f, data.getDriverCoveredDistance(), 0f);
    }

    /**
     * Every failure's message must be the one NWUtils maps its code to.
     */
    private static void assertFailure(int code, NWResultBundle bundle) {
        assertFalse(bundle.flag);
        assertEquals(code, bundle.exceptionCode);
        assertEquals(NWUtils.getMessage(code), bundle.message);
    }
}
