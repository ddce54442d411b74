/*
 * Robolectric tests exercise the app's shared helpers directly. They cover SIM location from a
 * cell tower through a look-up service and a geocoder, the crash handler writing a log file and
 * passing the crash on, TimeUtils date checks, bitmap sample size, RTL detection, date and time
 * picker fragments, the animation helpers, permission requests and the top-activity check.
 * Activities are started only to host dialogs, views or permission requests. Tests that change
 * static or system state put it back in finally blocks or rebuild what they need.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixnoria.deliveryapp.core.CheckActivityAvailable;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.MessageInterface;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.AnimationUtils;
import com.ixnoria.deliveryapp.utils.BitmapUtils;
import com.ixnoria.deliveryapp.utils.DatePickerFragment;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.PermissionUtils;
import com.ixnoria.deliveryapp.utils.RTLUtils;
import com.ixnoria.deliveryapp.utils.TimePickerFragment;
import com.ixnoria.deliveryapp.utils.TimeUtils;
import com.ixnoria.deliveryapp.utils.TopExceptionHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

/** The helpers callers use. */
public class UtilsTest extends AppTestBase {

    @Test
    public void simLocationGoesFromCellTowerThroughGeolocationToGeocoder() throws Exception {
        // Without a location permission nothing is asked and the answer is "" at once.
        assertEquals("", simLocation());

        // Coarse location alone lets the look-up proceed, but with no serving cell the answer is
        // still "".
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("", simLocation()); // no serving cell
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        GsmCellLocation cell = new GsmCellLocation();
        // A GSM cell with LAC 2020 and CID 30002 is set together with the operator code below.
        cell.setLacAndCid(2020, 30002);
        phone.setCellLocation(cell);
        phone.setNetworkOperator("41903"); // mcc 419, mnc 03 -> 3
        // A known tower gives a JSONObject with the geocoded FullAddress and an empty postalCode.
        // The same JSON is also kept in preferences as the latest tower location.
        JSONObject location = (JSONObject) simLocation();
        // The tower (29.3375, 48.0286) through the host's geocoder.
        assertEquals("Block 3, Kuwait City, Kuwait", location.getString("FullAddress"));
        assertEquals("", location.getString("postalCode"));
        assertEquals(location.toString(), app.getPreferenceData().getLatestMobileTowerLocation());

        phone.setNetworkOperator("41904"); // a tower the look-up service does not know
        assertEquals("", simLocation());
        // A CDMA cell location leaves no GSM cell to look up, so the answer is "".
        phone.setCellLocation(new CdmaCellLocation()); // a CDMA network has no GSM cell
        assertEquals("", simLocation());
    }

    @Test
    public void crashReportReachesTheLogFileAndThePreviousHandler() throws Exception {
        // The device's storage is mounted; NLogger read the state once, when it was loaded.
        Field state = NLogger.class.getDeclaredField("sState");
        // The static fields are reached by reflection: sState is forced to mounted, and DIR_STRING
        // gives the log folder. The old state and default handler are put back in finally, because
        // both are shared by every test in the process.
        Field dir = NLogger.class.getDeclaredField("DIR_STRING");
        state.setAccessible(true);
        dir.setAccessible(true);
        Object oldState = state.get(null);
        Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new ArrayList<>();
        try {
            state.set(null, Environment.MEDIA_MOUNTED);
            // The recording lambda must be the default before TopExceptionHandler is built. The
            // handler is itself made the default next, yet the crash still reaches the lambda, so
            // the handler keeps the earlier default and never calls itself.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            TopExceptionHandler handler = new TopExceptionHandler(app);
            Thread.setDefaultUncaughtExceptionHandler(handler);
            RuntimeException crash = new RuntimeException("order list broke", new IllegalStateException("bad row"));
            handler.uncaughtException(Thread.currentThread(), crash);

            assertEquals(Collections.singletonList(crash), passedOn);
            // The log is read as UTF-8 from VIVA/log.txt under DIR_STRING.
            String log = new String(Files.readAllBytes(new File((String) dir.get(null), "VIVA/log.txt").toPath()), "UTF-8");
            // The pattern expects a date, a time, a zone offset such as +0300 and then "Crash".
            // (?s) lets .* run across the stack trace's lines.
            assertTrue(log, log.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d[+-]\\d{4} .*Crash.*"));
            assertTrue(log.contains("java.lang.RuntimeException: order list broke"));
            // The test method's own name shows that the stack trace was written out.
            assertTrue(log.contains("UtilsTest.crashReportReachesTheLogFileAndThePreviousHandler"));
            // The cause gets its own header, followed by a blank line and then the cause's text.
            assertTrue(log.contains("--------- Cause ---------\n\njava.lang.IllegalStateException: bad row"));
        } finally {
            state.set(null, oldState);
            Thread.setDefaultUncaughtExceptionHandler(oldHandler);
        }
    }

    @Test
    public void timeUtilsDaysMonthEndsAndElapsedTime() {
        Calendar sunday = Calendar.getInstance();
        // 3 March 2024 is a Sunday, so seven one-day steps run through a whole week in calendar
        // order.
        sunday.set(2024, Calendar.MARCH, 3);
        List<String> shortNames = new ArrayList<>(), longNames = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            shortNames.add(TimeUtils.getWeekDayShortName(sunday));
            longNames.add(TimeUtils.getWeekDayLongName(sunday));
            sunday.add(Calendar.DAY_OF_MONTH, 1);
        }
        assertEquals(Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"), shortNames);
        assertEquals(Arrays.asList("Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"), longNames);

        // getDay reads yyyy-MM-dd and returns the upper-case name, or null for any other format.
        // getDayOfWeek reads MM/dd/yyyy and returns the Calendar constant, or 0 for any other
        // format.
        assertEquals("FRIDAY", TimeUtils.getDay("2024-03-01"));
        assertNull(TimeUtils.getDay("03/01/2024"));
        assertEquals(Calendar.FRIDAY, TimeUtils.getDayOfWeek("03/01/2024"));
        assertEquals(0, TimeUtils.getDayOfWeek("2024-03-01"));

        // Only two-digit MM/dd/yyyy is accepted: 02/29/2024 is the last day of a leap February,
        // while 1/31/2023 and the ISO form both give false.
        assertTrue(TimeUtils.isLastDateOfGivenDate("02/29/2024"));
        assertFalse(TimeUtils.isLastDateOfGivenDate("02/28/2024"));
        assertTrue(TimeUtils.isLastDateOfGivenDate("01/31/2023"));
        assertFalse(TimeUtils.isLastDateOfGivenDate("1/31/2023"));
        assertFalse(TimeUtils.isLastDateOfGivenDate("2023-01-31"));
        Calendar now = Calendar.getInstance();
        // The dates are built from the current month, so the check holds on whatever day the test
        // runs.
        now.set(Calendar.DAY_OF_MONTH, now.getActualMaximum(Calendar.DAY_OF_MONTH));
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        assertTrue(TimeUtils.isLastDateOfCurrentMonth(format.format(now.getTime())));
        now.set(Calendar.DAY_OF_MONTH, 1);
        assertFalse(TimeUtils.isLastDateOfCurrentMonth(format.format(now.getTime())));

        // For 7,200,500 ms ago the results truncate to 7200 s, 120 min and 2 h. 59 s ago gives 0
        // minutes, not 1.
        long twoHoursAgo = System.currentTimeMillis() - 7_200_000 - 500;
        assertEquals(7200, TimeUtils.calcTimeDifferenceForNowInSec(twoHoursAgo));
        assertEquals(120, TimeUtils.calcTimeDifferenceForNowInMinute(twoHoursAgo));
        assertEquals(2, TimeUtils.calcTimeDifferenceForNowInHour(twoHoursAgo));
        assertEquals(0, TimeUtils.calcTimeDifferenceForNowInMinute(System.currentTimeMillis() - 59_000));
    }

    @Test
    public void sampleSizeIsLargestPowerOfTwoKeepingBothSidesAboveRequest() {
        // Only outWidth and outHeight are filled in, because the calculation reads just the source
        // size.
        BiFunction<int[], int[], Integer> sample = (image, wanted) -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.outWidth = image[0];
            options.outHeight = image[1];
            return BitmapUtils.calculateInSampleSize(options, wanted[0], wanted[1]);
        };
        // An 800x600 image is already below 1000x1000, so it keeps size 1.
        assertEquals(1, (int) sample.apply(new int[]{800, 600}, new int[]{1000, 1000}));
        // From 4000x3000 to 1000x1000, size 4 would leave 750 on the short side, below 1000, so
        // the answer is 2.
        assertEquals(2, (int) sample.apply(new int[]{4000, 3000}, new int[]{1000, 1000}));
        // From 4000x4000 to 500, size 8 would give exactly 500, which is not above the request, so
        // the answer is 4.
        assertEquals(4, (int) sample.apply(new int[]{4000, 4000}, new int[]{500, 500}));
        // At 4001 px, size 16 would still leave about 250.06 px, above 250, yet 8 is expected: the
        // odd pixel does not raise the size.
        assertEquals(8, (int) sample.apply(new int[]{4001, 4001}, new int[]{250, 250}));
        // One side small enough keeps the full size.
        assertEquals(1, (int) sample.apply(new int[]{4000, 600}, new int[]{1000, 1000}));
        // The app's own decode: half the screen, from a drawable.
        assertTrue(app.getFormattedBitmap(R.drawable.icon_map) != null);
    }

    @Test
    public void rtlFollowsLanguageCodesAndTheAppsLayoutDirection() {
        assertTrue(RTLUtils.isRTL("ar"));
        assertTrue(RTLUtils.isRTL("ur"));
        assertFalse(RTLUtils.isRTL("AR"));
        assertFalse(RTLUtils.isRTL("en"));
        assertFalse(RTLUtils.isRTL((String) null));
        assertTrue(RTLUtils.isRTL(new Locale("he")));
        assertTrue(RTLUtils.isRTL(new Locale("fa", "IR")));
        assertFalse(RTLUtils.isRTL(Locale.US));

        // The view form follows the window's layout direction. That direction is set when the
        // activity starts, from the locale saved under locale_settings.
        assertFalse(RTLUtils.isRTL(start(InternetIssueActivity.class, null).getWindow().getDecorView()));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locale_settings", "ar").commit();
        // A new activity is started after saving "ar", because the one already running keeps the
        // direction it started with.
        assertTrue(RTLUtils.isRTL(start(InternetIssueActivity.class, null).getWindow().getDecorView()));
    }

    @Test
    public void pickersSendPickedDateAndTimeAndAnimationsStart() {
        InternetIssueActivity host = start(InternetIssueActivity.class, null);
        List<String> picked = new ArrayList<>();
        MessageInterface receiver = new MessageInterface() {
            @Override
            public void sendMessage(String message) {
                picked.add(message);
            }

            @Override
            public void sendError(String message) {
            }
        };
        // The preset is passed in arguments under YEAR, MONTH and DAY_OF_MONTH. Confirming sends 9
        // February 2024 as MM/dd/yyyy, "02/09/2024".
        DatePickerFragment date = DatePickerFragment.newInstance(receiver);
        android.os.Bundle preset = new android.os.Bundle();
        preset.putInt("YEAR", 2024);
        preset.putInt("MONTH", Calendar.FEBRUARY);
        preset.putInt("DAY_OF_MONTH", 9);
        date.setArguments(preset);
        date.show(host.getSupportFragmentManager(), "date");
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) date.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A future date cannot be picked: the picker stops at today.
        DatePickerFragment future = DatePickerFragment.newInstance(receiver);
        // The same bundle is reused with next year's date. Confirming it sends today, because the
        // picker is capped at today.
        preset.putInt("YEAR", Calendar.getInstance().get(Calendar.YEAR) + 1);
        future.setArguments(preset);
        future.show(host.getSupportFragmentManager(), "future");
        shadowOf(Looper.getMainLooper()).idle();
        ((DatePickerDialog) future.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        TimePickerFragment time = TimePickerFragment.newInstance(receiver);
        time.show(host.getSupportFragmentManager(), "time");
        shadowOf(Looper.getMainLooper()).idle();
        ((TimePickerDialog) time.getDialog()).updateTime(7, 5);
        ((TimePickerDialog) time.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // After a rotation the system recreates the pickers without their receiver: a pick sends nothing.
        ActivityController<InternetIssueActivity> rotated = Robolectric.buildActivity(InternetIssueActivity.class).setup();
        DatePickerFragment.newInstance(receiver).show(rotated.get().getSupportFragmentManager(), "date");
        TimePickerFragment.newInstance(receiver).show(rotated.get().getSupportFragmentManager(), "time");
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and restores its fragments, and the restored pickers no
        // longer have the receiver.
        rotated.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        for (String tag : new String[]{"date", "time"}) {
            DialogFragment restored = (DialogFragment) rotated.get().getSupportFragmentManager().findFragmentByTag(tag);
            ((AlertDialog) restored.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }

        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date());
        // Exactly three sends are expected, so the two pickers restored after recreation added
        // nothing.
        assertEquals(Arrays.asList("02/09/2024", today, "07:05"), picked);

        ImageView view = new ImageView(host);
        // Every helper returns an animation with a positive duration. Each call uses the same
        // view, which ends up holding only the last one, pushDownOut's.
        List<Animation> started = Arrays.asList(AnimationUtils.clockwise(host, view), AnimationUtils.zoom(host, view),
                AnimationUtils.fade(host, view), AnimationUtils.blink(host, view), AnimationUtils.move(host, view),
                AnimationUtils.moveLeftToOriginalPosition(host, view), AnimationUtils.moveFromCenterToRight(host, view),
                AnimationUtils.slide(host, view), AnimationUtils.pushUpIn(host, view), AnimationUtils.pushUpOut(host, view),
                AnimationUtils.pushDownIn(host, view), AnimationUtils.pushDownOut(host, view));
        for (Animation animation : started) {
            assertTrue(animation.getDuration() > 0);
        }
        assertSame(started.get(started.size() - 1), view.getAnimation());
    }

    @Test
    public void permissionsAskOnlyForMissingOnesAndTopActivityIsChecked() {
        InternetIssueActivity screen = start(InternetIssueActivity.class, null);
        // With nothing granted, all five permissions are listed, in this order.
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION), PermissionUtils.getNeedPermissionList(screen));
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        // After two grants, only the other three are requested, in list order and under
        // PERMISSION_REQUEST.
        PermissionUtils.verifyPermissions(screen);
        assertEquals(Constants.PERMISSION_REQUEST, shadowOf(screen).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A fresh activity is used so that the earlier request cannot be mistaken for a new one.
        // With everything granted, no request is made.
        InternetIssueActivity granted = start(InternetIssueActivity.class, null);
        PermissionUtils.verifyPermissions(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());

        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, HomeActivity.class);
        // The one running task has Home on top, so only HomeActivity counts as running, and the
        // app's label is reported.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
        CheckActivityAvailable check = new CheckActivityAvailable();
        assertTrue(check.isActivityRunning(HomeActivity.class));
        assertFalse(check.isActivityRunning(LoginActivity.class));
        assertEquals(app.getString(R.string.app_name), check.getCurrentRunningApplication());
        task.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        // With another package's activity on top, a new checker reports "(unknown)".
        assertEquals("(unknown)", new CheckActivityAvailable().getCurrentRunningApplication());
        // No visible task, e.g. built from a background service.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.emptyList());
        // With no tasks at all, no activity is running, the application is "(unknown)" and the
        // foreground package is null.
        CheckActivityAvailable none = new CheckActivityAvailable();
        assertFalse(none.isActivityRunning(HomeActivity.class));
        assertEquals("(unknown)", none.getCurrentRunningApplication());
        assertNull(none.getCurrentForegroundPackageName());
    }

    private Object simLocation() {
        // getSIMLocation answers through its callback, so the test waits for a bundle. The flag
        // must be true even when no location is found. The object is then "" or the location
        // JSONObject.
        NWResultBundle[] result = new NWResultBundle[1];
        app.getSIMLocation(app, r -> result[0] = r, false);
        await(() -> result[0] != null);
        assertTrue(result[0].flag);
        return result[0].object;
    }
}
