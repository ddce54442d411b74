package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListAdapter;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/**
 * Runs the app under Robolectric against the backend replacement, started afresh for each test,
 * with backend.url pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.AddressGeocoder.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected Manager app;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
        System.setProperty("backend.url", server.url());
        app = (Manager) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopBackend() {
        drainRequests();
        System.clearProperty("backend.url");
        server.stop();
    }

    /** Points the app at a closed port, so that every request fails as it does off-line. */
    protected static void goOffline() {
        System.setProperty("backend.url", "http://127.0.0.1:1");
    }

    /** Runs the main looper until the condition holds: replies come back on background threads. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /**
     * Lets the requests still under way (list reloads after a reply) come back before the backend
     * stops: the app's AsyncTasks share one serial executor, and one left hanging would hold up
     * and answer into the next test.
     */
    protected static void drainRequests() {
        for (int round = 0; round < 4; round++) {
            boolean[] done = {false};
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
            await(() -> done[0]);
        }
    }

    /** Taps the first item of the list dialog on screen whose text starts with the given text. */
    protected static void pick(String item) {
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (items.getItem(i).toString().startsWith(item)) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no item " + item);
    }

    /** Lets every request under way come back. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1500;
        await(() -> System.currentTimeMillis() > end);
    }

    /** Sends one request through the app's own task and parser, as the screens do. */
    protected NWResultBundle request(int type, String url, JSONObject body) {
        NWResultBundle[] result = new NWResultBundle[1];
        new NWTransactionTask(app, type, url, false, false, "", bundle -> result[0] = bundle).execute(body);
        await(() -> result[0] != null);
        return result[0];
    }

    /** Posts to the backend and returns its reply, failing on a refusal. */
    protected JSONObject post(String path, JSONObject body) {
        NWResultBundle result = request(Constants.T_COMMON_POST, "http://backend.example/api/" + path, body);
        assertTrue(result.message, result.flag);
        return (JSONObject) result.object;
    }

    /** Logs in through the app's own login request and parser. */
    protected void login(String number, String password) throws Exception {
        JSONObject request = new JSONObject().put("Username", number).put("CountryCode", "965").put("Password", password);
        NWResultBundle result = request(Constants.T_LOGIN, "https://delivery-backend.example/api/user/login", request);
        if (!result.flag) {
            fail("login failed: " + result.message);
        }
        app.getPreferenceData().setApplicationOpenedStatus(true);
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Started activity's intent, or fails. */
    protected static Intent nextStarted(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            fail("no activity started");
        }
        return intent;
    }

    /**
     * The host's geocoder: each address text maps to one fixed point near Kuwait City, and each
     * point to an address in Kuwait City, as a device's geocoder service would answer.
     */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            int hash = Math.abs(locationName.hashCode() % 100);
            address.setLatitude(29.30 + hash / 1000.0);
            address.setLongitude(47.95 + hash / 1000.0);
            address.setAddressLine(0, locationName);
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.ENGLISH);
            address.setAddressLine(0, "Block " + (int) (latitude * 100 % 10));
            address.setLocality("Kuwait City");
            address.setCountryName("Kuwait");
            return Collections.singletonList(address);
        }
    }
}
