/*
 * Robolectric tests cover the supervisor's Home screen: the report totals and bar charts, the
 * switch to order lists with status, branch, date and text filters, session expiry, and the maps
 * screen's markers. On the maps screen, each driver's marker comes from the positions
 * CustomLocationService publishes. supervisorHome logs in as the supervisor and waits until the
 * cash chart has bars, so every test starts from loaded reports. Charts are read back as
 * "label=value" strings, and list rows are read through DriverHomeTest.rows. The fab switches
 * between reports and lists.
 */
package com.ixnoria.deliveryapp;

import static com.ixnoria.deliveryapp.DriverHomeTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.google.firebase.database.FirebaseDatabase;
import com.ixnoria.deliveryapp.services.CustomLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The supervisor's reports and order lists, and the live drivers map. */
public class SupervisorHomeTest extends AppTestBase {

    /**
     * Today's reports show 2 drivers and 1 delivery, with bars per driver, branch and area and one
     * bar each for cash and KNET counts. Picking yesterday reloads them with a single driver.
     */
    @Test
    public void supervisorSeesReportsThenListsAndOpensTheDriversMap() throws Exception {
        HomeActivity home = supervisorHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.supervisor_reports_graph_laout).getVisibility());
        assertEquals("2", text(home, R.id.total_drivers_tv));
        assertEquals("1", text(home, R.id.total_deliveries_tv));
        assertEquals("[Ahmad Hassan=0, Bader Saleh=1]", chart(home, R.id.bar_chart_TotalDeliveriesByDriver));
        assertEquals("[Salmiya Branch=0, Hawalli Branch=1, Kuwait City Branch=0]", chart(home, R.id.bar_chart_TotalDeliveriesByBranch));
        assertEquals("[Salmiya=1, Hawalli=0, Jabriya=0, Kuwait City=0]", chart(home, R.id.bar_chart_TotalDeliveriesByArea));
        // The cash and KNET bar labels come from string resources, so the expected text is built
        // with getString.
        assertEquals("[" + home.getString(R.string.cash_orders) + "=5]", chart(home, R.id.bar_chart_total_cash_order));
        assertEquals("[" + home.getString(R.string.knet_orders) + "=2]", chart(home, R.id.bar_chart_total_knet_order));

        pickYesterday(home, R.id.date_tv, "datePicker");
        // A date change reloads the reports asynchronously, so the test polls until the driver
        // chart holds only yesterday's bar.
        await(() -> "[Ahmad Hassan=1]".equals(chart(home, R.id.bar_chart_TotalDeliveriesByDriver)));
        assertEquals("1", text(home, R.id.total_drivers_tv));

        // The fab swaps the charts for the list of new orders and shows the search field.
        home.findViewById(R.id.fab).performClick();
        await(() -> rows(home).equals(List.of("Order #1001 New", "Order #1002 New")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.search_etv).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.supervisor_reports_graph_laout).getVisibility());

        home.findViewById(R.id.assigned_list_tv).performClick();
        await(() -> rows(home).size() == 5);
        // The map icon starts MapsActivity and passes the assigned drivers' ids and names as JSON
        // arrays.
        home.findViewById(R.id.map_icon_img).performClick();
        Intent map = nextStarted(home);
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("[1,2]", map.getStringExtra("AllDriversIds"));
        assertEquals("[\"Ahmad Hassan\",\"Bader Saleh\"]", map.getStringExtra("AllDriversNames"));

        home.findViewById(R.id.fab).performClick();
        await(() -> home.findViewById(R.id.supervisor_reports_graph_laout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.search_etv).getVisibility());
    }

    @Test
    public void statusBranchDateFiltersAndSearchNarrowTheList() throws Exception {
        HomeActivity home = supervisorHome();
        home.findViewById(R.id.fab).performClick();
        home.findViewById(R.id.assigned_list_tv).performClick();
        List<String> assigned = List.of("Order #1003 Assigned", "Order #1004 Assigned", "Order #1005 Delivered",
                "Order #1006 Cancelled", "Order #1008 Assigned");
        await(() -> rows(home).equals(assigned));
        TextView empty = home.findViewById(R.id.empty_view);

        // Each filter choice is made in a popup through pick. "New" matches no assigned order, so
        // the empty view shows, and "all" restores all five rows.
        home.findViewById(R.id.filter_icon_img).performClick();
        pick("Delivered");
        assertEquals(List.of("Order #1005 Delivered"), rows(home));
        home.findViewById(R.id.filter_icon_img).performClick();
        pick("New");
        assertEquals(List.of(), rows(home));
        assertEquals(View.VISIBLE, empty.getVisibility());
        home.findViewById(R.id.filter_icon_img).performClick();
        pick(home.getString(R.string.all));
        assertEquals(assigned, rows(home));
        assertEquals(View.GONE, empty.getVisibility());

        home.findViewById(R.id.branch_filter_icon_img).performClick();
        pick("Kuwait City Branch");
        // Only 1004 and 1006 belong to Kuwait City Branch.
        assertEquals(List.of("Order #1004 Assigned", "Order #1006 Cancelled"), rows(home));

        EditText search = home.findViewById(R.id.search_etv);
        // Search matches fields beyond the row text, such as the area Jabriya. It runs over the
        // whole assigned list, not the branch result: 1003 and 1008 come back although they are
        // outside Kuwait City Branch.
        search.setText("Jabriya");
        assertEquals(List.of("Order #1003 Assigned", "Order #1006 Cancelled", "Order #1008 Assigned"), rows(home));
        search.setText("Nowhere");
        assertEquals(List.of(), rows(home));
        assertEquals(View.VISIBLE, empty.getVisibility());
        search.setText("");
        // Clearing the search shows all five assigned rows again, so the branch choice no longer
        // narrows the list.
        assertEquals(assigned, rows(home));

        // The list's own date filter reloads from the service. Yesterday has one delivered order
        // and an empty new list.
        pickYesterday(home, R.id.list_filter_date_tv, "FilterDatePicker");
        await(() -> rows(home).equals(List.of("Order #1007 Delivered")));
        home.findViewById(R.id.raw_list_tv).performClick();
        await(() -> rows(home).isEmpty());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void expiredSessionOnReportOrListClearsDataAndCloses() throws Exception {
        login("50000003", "super123");
        app.getPreferenceData().setAccessToken("expired");
        HomeActivity closed = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        await(closed::isFinishing);
        assertFalse(app.getPreferenceData().isUserLoggedIn());

        HomeActivity home = supervisorHome();
        app.getPreferenceData().setAccessToken("expired");
        home.findViewById(R.id.fab).performClick();
        await(home::isFinishing);
        assertEquals("", app.getPreferenceData().getRoleID());
    }

    @Test
    public void mapShowsOneMarkerPerDriverWhereItsServicePublished() throws Exception {
        // The driver-locations node is cleared first, so no positions left from earlier runs
        // appear as markers.
        FirebaseDatabase.getInstance().getReference(CustomLocationService.DRIVER_LOCATIONS).setValue(null);
        HomeActivity home = supervisorHome();
        home.findViewById(R.id.fab).performClick();
        home.findViewById(R.id.assigned_list_tv).performClick();
        await(() -> rows(home).size() == 5);
        home.findViewById(R.id.map_icon_img).performClick();
        // MapsActivity is built from the intent Home started, so it receives the driver ids and
        // names.
        ActivityController<MapsActivity> maps = Robolectric.buildActivity(MapsActivity.class, nextStarted(home)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // markers reads the map fragment's view text: one "name: lat, lng" line per driver, and
        // nothing before any fix.
        assertEquals("", markers(maps.get()));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The location permission is granted before the service is created and started.
        ServiceController<CustomLocationService> service = Robolectric.buildService(CustomLocationService.class).create().startCommand(0, 1);
        try {
            // The service publishes each fix under the driver who is logged in at that moment.
            // Each login therefore adds that driver's marker, and a later fix for Bader only moves
            // his marker.
            login("50000001", "driver123");
            fix(29.3366, 48.076);
            assertEquals("Ahmad Hassan: 29.3366, 48.076", markers(maps.get()));
            login("50000002", "driver456");
            fix(29.3375, 48.0286);
            assertEquals("Ahmad Hassan: 29.3366, 48.076\nBader Saleh: 29.3375, 48.0286", markers(maps.get()));
            fix(29.34, 48.03);
            assertEquals("Ahmad Hassan: 29.3366, 48.076\nBader Saleh: 29.34, 48.03", markers(maps.get()));
        } finally {
            // Both controllers are destroyed in finally, so the service and the map do not outlive
            // the test even when an assertion fails.
            service.destroy();
            maps.destroy();
        }
    }

    // ---- helpers ----

    private HomeActivity supervisorHome() throws Exception {
        login("50000003", "super123");
        HomeActivity home = start(HomeActivity.class, new Intent(app, HomeActivity.class));
        // The test polls until the cash chart holds at least one bar, meaning the reports have
        // loaded.
        await(() -> !chart(home, R.id.bar_chart_total_cash_order).equals("[]"));
        return home;
    }

    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /** A bar chart's bars as label=value. */
    private static String chart(HomeActivity home, int id) {
        // A chart with no data gives "[]". Otherwise x labels are paired by index with the first
        // data set's y values, cast to int so that 1.0 prints as 1.
        BarData data = ((BarChart) home.findViewById(id)).getData();
        List<String> bars = new ArrayList<>();
        for (int i = 0; data != null && i < data.getXVals().size(); i++) {
            bars.add(data.getXVals().get(i) + "=" + (int) data.getDataSet().getYVals().get(i).getVal());
        }
        return bars.toString();
    }

    /** Opens the date picker the view opens, picks yesterday and confirms. */
    static void pickYesterday(HomeActivity home, int viewId, String tag) {
        // The date picker is found by the fragment tag Home used to show it. An idle is needed
        // first, because the fragment transaction runs on the main looper.
        home.findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dialog = (DatePickerDialog) ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add rolls over month ends: on 1 March 2024, yesterday is 29 February.
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        dialog.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after confirming lets the picked date's reload start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String markers(MapsActivity maps) {
        return ((TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
    }

    private void fix(double latitude, double longitude) {
        // Builds a GPS fix stamped with the current wall and elapsed times. It delivers the fix
        // through the shadow LocationManager, then idles the main looper so the service's listener
        // and the map's update both run.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
