/*
 * Drives the driver's home screen under Robolectric while a CustomLocationService runs. Simulated
 * GPS fixes are placed at set distances north of one branch, and the test checks the list rows,
 * toasts, button labels, started activities, the service's local broadcasts, the saved covered
 * distance and the record read back from the Firebase location node. driverHome logs in, grants
 * fine location, starts the service and opens HomeActivity, and it runs before any fix is
 * simulated. The service controller is kept in a field so that stopTracking can destroy it after
 * each test. fixNorthOfBranch turns metres into latitude and drains the main looper, so each fix
 * is handled before the next assertion.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.ixnoria.deliveryapp.data.LocationMetaDataMain;
import com.ixnoria.deliveryapp.services.CustomLocationService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The driver's home screen and the location service behind it. */
public class DriverHomeTest extends AppTestBase {

    /** Seeded Kuwait City branch, the last of the three branches the driver list sends. */
    private static final double BRANCH_LAT = 29.3759, BRANCH_LNG = 47.9774;
    /** Metres per degree of latitude near 29.4° N (WGS84). */
    private static final double METRES_PER_DEGREE = 110842.0;

    /**
     * Set only by driverHome. It stays null in tests that open the screen without starting the
     * service.
     */
    private ServiceController<CustomLocationService> service;

    @After
    public void stopTracking() {
        // Tests that never started the service leave the field null, so destroy is skipped for
        // them.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void driverHomeChecksInTakesABreakPicksUpAndRoutes() throws Exception {
        HomeActivity home = driverHome("50000001", "driver123");
        // Each row reads as its order number plus its visible status label: order 1003 is waiting
        // for pickup and 1004 is already picked up.
        assertEquals(List.of("Order #1003 Pick up", "Order #1004 Picked up"), rows(home));
        TextView checkIn = home.findViewById(R.id.check_in_status_tv), breakTime = home.findViewById(R.id.break_time_status_tv);
        assertEquals(View.VISIBLE, home.findViewById(R.id.check_in_layout).getVisibility());
        assertEquals(home.getString(R.string.check_in_now), checkIn.getText().toString());

        // 100 m lies well inside the 500 m check-in radius tested below.
        fixNorthOfBranch(100);
        confirm(checkIn, "Checked in successfully");
        assertEquals(home.getString(R.string.check_out_now), checkIn.getText().toString());

        confirm(breakTime, "Break started");
        assertEquals(home.getString(R.string.end_break), breakTime.getText().toString());
        confirm(breakTime, "Break ended");
        // the button turns back once the list reloaded after the break's end says so
        await(() -> home.getString(R.string.start_break).equals(breakTime.getText().toString()));

        // Tapping row 0's status label starts order 1003, because the driver is now checked in and
        // off break.
        statusLabel(home, 0).performClick();
        awaitToast("Order started");
        await(() -> rows(home).equals(List.of("Order #1003 Picked up", "Order #1004 Picked up")));

        home.findViewById(R.id.notification_icon_img).performClick();
        assertEquals(NotificationListingActivity.class.getName(), nextStarted(home).getComponent().getClassName());

        home.findViewById(R.id.map_icon_img).performClick();
        // Unlike the notification intent, the route intent is awaited before it is read.
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent route = nextStarted(home);
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertEquals("com.google.android.apps.maps", route.getPackage());
        Uri uri = route.getData();
        // Each of origin, destination and waypoints is a "lat,lng" string that point parses.
        double[] origin = point(uri.getQueryParameter("origin")), last = point(uri.getQueryParameter("destination")),
                via = point(uri.getQueryParameter("waypoints"));
        // The origin is the last simulated fix: 100 m north adds 100 / 110842 ≈ 0.000902° to the
        // branch latitude.
        assertEquals(BRANCH_LAT + 100 / METRES_PER_DEGREE, origin[0], 1e-9);
        // Of the two order points, the one farther from the origin must be the destination and the
        // nearer one the waypoint.
        assertTrue("the farthest order is the destination", distance(origin, last) > distance(origin, via));
    }

    @Test
    public void checkInAndOutOnlyWithin500MetresOfABranch() throws Exception {
        HomeActivity home = driverHome("50000001", "driver123");
        TextView checkIn = home.findViewById(R.id.check_in_status_tv);
        String refused = home.getString(R.string.please_be_avaialble_near_to_branch_alert_text);

        fixNorthOfBranch(510);
        confirm(checkIn, refused);
        // A refusal leaves the button label unchanged.
        assertEquals(home.getString(R.string.check_in_now), checkIn.getText().toString());

        fixNorthOfBranch(490);
        confirm(checkIn, "Checked in successfully");

        fixNorthOfBranch(510);
        confirm(checkIn, refused);
        assertEquals(home.getString(R.string.check_out_now), checkIn.getText().toString());

        fixNorthOfBranch(490);
        confirm(checkIn, "Checked out successfully");
        // Once the driver has checked out, the check-in controls are hidden.
        assertEquals(View.GONE, home.findViewById(R.id.check_in_layout).getVisibility());
    }

    @Test
    public void breakAndPickupNeedACheckInAndCheckOutNeedsTheBreakEnded() throws Exception {
        HomeActivity home = driverHome("50000001", "driver123");
        String checkInFirst = home.getString(R.string.plz_check_in_first);

        home.findViewById(R.id.break_time_status_tv).performClick();
        assertEquals(checkInFirst, ShadowToast.getTextOfLatestToast());
        // Both refusals show the same text, so the toast is cleared to prove the second one comes
        // from the pickup tap.
        ShadowToast.reset();
        statusLabel(home, 0).performClick();
        assertEquals(checkInFirst, ShadowToast.getTextOfLatestToast());
        // The refused pickup leaves the order's status as it was.
        assertEquals("Order #1003 Pick up", rows(home).get(0));

        home.findViewById(R.id.map_icon_img).performClick();
        // No fix has been simulated yet at this point, so routing is refused.
        assertEquals(home.getString(R.string.location_not_ready), ShadowToast.getTextOfLatestToast());

        fixNorthOfBranch(0);
        confirm(home.findViewById(R.id.check_in_status_tv), "Checked in successfully");
        confirm(home.findViewById(R.id.break_time_status_tv), "Break started");
        home.findViewById(R.id.check_in_status_tv).performClick();
        // Checking out during a break is refused with its own message.
        assertEquals(home.getString(R.string.plz_end_your_break_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serviceBroadcastsCountsAndPublishesEachFix() throws Exception {
        List<Intent> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        // The receiver is registered before driverHome so that it captures the broadcasts of both
        // fixes.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter("com.ixnoria.deliveryapp.LOCATION_CHANGED_ACTION"));
        driverHome("50000001", "driver123"); // order 1004 is under way: the driver list says so

        // The two fixes are 1000 m apart. Order 1004 is under way, so that leg counts toward the
        // covered distance.
        fixNorthOfBranch(0);
        fixNorthOfBranch(1000);
        // Only the last broadcast is checked; it carries the fields of the 1000 m fix.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(BRANCH_LAT + 1000 / METRES_PER_DEGREE, last.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(BRANCH_LNG, last.getDoubleExtra("Longitude", 0), 1e-9);
        // Accuracy and speed echo the values that fixNorthOfBranch sets on every fix.
        assertEquals(5f, last.getFloatExtra("Accuracy", 0), 0);
        assertEquals(8.5, last.getDoubleExtra("speed", 0), 1e-6);
        // 1000 m appears in the message as "1.0 KM".
        assertTrue(last.getStringExtra("message"), last.getStringExtra("message").contains("1.0 KM"));
        // The 2 m tolerance absorbs the gap between the flat metres-per-degree conversion and the
        // service's own distance measure.
        assertEquals(1000, app.getPreferenceData().getDriverCoveredDistance(), 2);
        // The saved distance is tagged with driver ID 1, the driver logged in as 50000001.
        assertEquals("1", app.getPreferenceData().getDriverIDForSavedCoveredDistance());
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);

        LocationMetaDataMain published = published("1");
        assertEquals("1", published.driverId);
        assertEquals(BRANCH_LAT + 1000 / METRES_PER_DEGREE, published.locationMetaData.latitude, 1e-9);
        assertEquals("1.0 KM", published.locationMetaData.driverCoveredKM);
    }

    @Test
    public void coveredDistanceCountsOnlyWhileAnOrderIsStarted() throws Exception {
        app.getPreferenceData().setDriverCoveredDistance(4000f); // left by driver 1 on this device
        app.getPreferenceData().setDriverIDForSavedCoveredDistance("1");
        HomeActivity home = driverHome("50000002", "driver456"); // order 1008 assigned, not started
        fixNorthOfBranch(0);
        confirm(home.findViewById(R.id.check_in_status_tv), "Checked in successfully");
        fixNorthOfBranch(1500);
        // With no order started, moving from 0 to 1500 m leaves the saved 4000 untouched.
        assertEquals(4000, app.getPreferenceData().getDriverCoveredDistance(), 0);

        statusLabel(home, 0).performClick();
        awaitToast("Order started");
        await(() -> app.mIsAlreadyOrderStarted); // the list reloaded after the start says so
        fixNorthOfBranch(3500); // the way driven before the start is not counted
        // The first fix after the start resets the total to 0 for driver 2. It does not add the
        // 2000 m from 1500 to 3500.
        assertEquals(0, app.getPreferenceData().getDriverCoveredDistance(), 0);
        fixNorthOfBranch(4500);
        // Moving from 3500 to 4500 adds 1000 m.
        assertEquals(1000, app.getPreferenceData().getDriverCoveredDistance(), 2);
        assertEquals("2", app.getPreferenceData().getDriverIDForSavedCoveredDistance());
        app.mIsAlreadyOrderStarted = false; // as the driver list says once that order is delivered
        // No order is started here, so the leg from 4500 to 9000 is not added.
        fixNorthOfBranch(9000);
        app.mIsAlreadyOrderStarted = true; // and once the next one is started
        fixNorthOfBranch(9500); // the way between the two orders is not counted
        // The total stays 1000 because neither 4500→9000 nor 9000→9500 was added, yet the 9500 m
        // fix is still published for driver 2.
        assertEquals(1000, app.getPreferenceData().getDriverCoveredDistance(), 2);
        assertEquals(BRANCH_LAT + 9500 / METRES_PER_DEGREE, published("2").locationMetaData.latitude, 1e-9);
    }

    @Test
    public void expiredSessionOnTheDriverListClearsDataAndCloses() throws Exception {
        login("50000001", "driver123");
        // Replacing the stored token after login makes the driver-list request fail as
        // unauthorised.
        app.getPreferenceData().setAccessToken("expired");
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        await(home::isFinishing);
        assertFalse(app.getPreferenceData().isUserLoggedIn());
        // The token is cleared to the empty string, not to null.
        assertEquals("", app.getPreferenceData().getAccessToken());
    }

    @Test
    public void searchBeforeTheListLoadedFindsNothingAndKeepsTheScreen() throws Exception {
        login("50000001", "driver123");
        goOffline(); // the order list cannot load
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        ((TextView) home.findViewById(R.id.search_etv)).setText("1003");
        assertEquals(View.VISIBLE, home.findViewById(R.id.empty_view).getVisibility());
        assertFalse(home.isFinishing());
    }

    // ---- helpers ----

    private HomeActivity driverHome(String number, String password) throws Exception {
        login(number, password);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // startCommand(0, 1) begins tracking. The controller is kept for the @After destroy.
        service = Robolectric.buildService(CustomLocationService.class).create().startCommand(0, 1);
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The helper returns only once the order list shows at least one row.
        await(() -> !rows(home).isEmpty());
        return home;
    }

    /** A GPS fix the given distance north of the Kuwait City branch. */
    private void fixNorthOfBranch(double metres) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Only latitude changes, so the fix lies due north of the branch, metres / 110842 degrees
        // away.
        location.setLatitude(BRANCH_LAT + metres / METRES_PER_DEGREE);
        location.setLongitude(BRANCH_LNG);
        location.setAccuracy(5f);
        location.setSpeed(8.5f);
        location.setTime(System.currentTimeMillis());
        // Both the wall-clock time and the elapsed-realtime time are filled with current values.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        // Idling the main looper hands the fix to its listeners before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the view and answers "yes" in the confirmation dialog. */
    private static void confirm(View view, String toast) {
        view.performClick();
        // The helper expects the tap to have shown an AlertDialog; the cast fails otherwise.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The helper returns only after the toast named by the caller appears.
        awaitToast(toast);
    }

    static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Each shown row as its order number and status label. */
    static List<String> rows(HomeActivity home) {
        // The rows are read only after layOut, because a RecyclerView has no child views until it
        // is measured and laid out.
        RecyclerView list = layOut(home);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView status = row.findViewById(R.id.order_status_tv);
            // When the status label is hidden, the row reads as the order number alone.
            rows.add(((TextView) row.findViewById(R.id.order_number_tv)).getText()
                    + (status.getVisibility() == View.VISIBLE ? " " + status.getText() : ""));
        }
        return rows;
    }

    static RecyclerView layOut(HomeActivity home) {
        RecyclerView list = home.findViewById(R.id.recycler_view);
        // An exact 1080×5000 size gives the list room to lay out rows for all the orders these
        // tests use.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    private static View statusLabel(HomeActivity home, int row) {
        return layOut(home).getChildAt(row).findViewById(R.id.order_status_tv);
    }

    private static LocationMetaDataMain published(String driverId) {
        // A one-slot array lets the anonymous listener hand its value out to this method.
        LocationMetaDataMain[] value = new LocationMetaDataMain[1];
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference(CustomLocationService.DRIVER_LOCATIONS).child(driverId);
        ValueEventListener listener = reference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue(LocationMetaDataMain.class);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        await(() -> value[0] != null);
        // The listener is removed once a value arrives, so it does not outlive the call.
        reference.removeEventListener(listener);
        return value[0];
    }

    private static double[] point(String latLng) {
        // The input must be "lat,lng"; any further parts are ignored.
        String[] parts = latLng.split(",");
        return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
    }

    private static float distance(double[] a, double[] b) {
        float[] result = new float[1];
        // distanceBetween writes the distance in metres into result[0].
        Location.distanceBetween(a[0], a[1], b[0], b[1], result);
        return result[0];
    }
}
