/*
 * Drives NewOrderActivity as a logged-in pharmacist through four flows. These are creating an
 * order for a known customer with a saved address and picked payment type, the field-by-field
 * validation on save, editing an order opened from OrderDetailsActivity, and filling the form from
 * a QR code read by ScannerActivity. Results are checked on screen and against the backend through
 * post, and order finds today's list row by order number. Where another activity is started, the
 * test takes the recorded intent from the shadow and launches it, or returns its result, by hand.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The new / edit order screen and the QR scanner. */
public class NewOrderTest extends AppTestBase {

    @Test
    public void pharmacistCreatesOrderForKnownCustomerWithPickedPaymentType() throws Exception {
        login("50000004", "pharma123");
        NewOrderActivity screen = start(NewOrderActivity.class, null);
        TextView existing = screen.findViewById(R.id.select_from_existing_address_tv);
        // The existing-address link stays hidden until a known customer's mobile number is found.
        assertEquals(View.GONE, existing.getVisibility());

        type(screen, R.id.order_number_etv, "2001");
        type(screen, R.id.customer_mobile_etv, "66000002");
        // Typing a known mobile number triggers a look-up that fills in the customer name.
        await(() -> text(screen, R.id.customer_name_etv).equals("Hassan Jaber"));
        assertEquals(View.VISIBLE, existing.getVisibility());
        // The link shows how many addresses the customer has, two here.
        assertTrue(existing.getText().toString().contains("(2)"));

        existing.performClick();
        // Picking the saved address fills area, house and flat. Its label starts with flat 5 and
        // then house 30.
        pick("5, 30, Fahad Al-Salem, 2, ");
        assertEquals("Kuwait City", text(screen, R.id.area_etv));
        assertEquals("30", text(screen, R.id.house_no_etv));
        assertEquals("5", text(screen, R.id.flat_no_etv));

        type(screen, R.id.amount_etv, "4.250");
        screen.findViewById(R.id.payment_tv).performClick();
        pick("KNET");
        assertEquals("KNET", text(screen, R.id.payment_tv));
        screen.findViewById(R.id.create_new_order_tv).performClick();
        await(() -> "Order created successfully".equals(ShadowToast.getTextOfLatestToast()));
        // A successful save clears the form and keeps the screen open for the next order.
        assertEquals("", text(screen, R.id.order_number_etv));
        assertFalse(screen.isFinishing());

        // The backend holds the order with the picked type, at the chosen address.
        JSONObject row = order("2001");
        JSONObject detail = post("order/getdetails", new JSONObject().put("OrderID", row.getInt("ID"))).getJSONObject("Detail");
        // KNET is stored as payment type 2, the picked address as ID 3, and 4.250 as 4.25.
        assertEquals(2, detail.getInt("PaymentTypeID"));
        assertEquals(3, detail.getInt("CustomerAddressID"));
        assertEquals(4.25, detail.getDouble("TotalAmount"), 0.0001);
    }

    @Test
    public void saveChecksEachFieldInOrderAndAmountKeepsThreeDecimals() throws Exception {
        login("50000004", "pharma123");
        NewOrderActivity screen = start(NewOrderActivity.class, null);
        // Each step holds the toast expected on tapping save, the field to fill next (0 means the
        // payment picker) and its value. The rows follow the order in which the screen validates:
        // "6612" is too short for a mobile number, and both "." and "0" are rejected as amounts
        // before "7" is accepted.
        Object[][] steps = {
                {R.string.enter_order_number, R.id.order_number_etv, "3001"},
                {R.string.enter_customer_name, R.id.customer_name_etv, "New Person"},
                {R.string.enter_customer_mobile, R.id.customer_mobile_etv, "6612"},
                {R.string.enter_customer_valid_mobile, R.id.customer_mobile_etv, "66123456"},
                {R.string.enter_amount, R.id.amount_etv, "."},
                {R.string.enter_valid_amount, R.id.amount_etv, "0"},
                {R.string.enter_valid_amount, R.id.amount_etv, "7"},
                {R.string.select_payment_type_alert, 0, "Cash"},
                {R.string.seect_area_alert, R.id.area_etv, "Salmiya"},
                {R.string.enter_block_alert, R.id.block_etv, "1"},
                {R.string.enter_street_alert, R.id.street_etv, "2"},
                {R.string.enter_house_appartmet_number_alert, R.id.house_no_etv, "3"},
                {R.string.enter_falt_number_alert, R.id.flat_no_etv, "4"},
        };
        for (Object[] step : steps) {
            screen.findViewById(R.id.create_new_order_tv).performClick();
            assertEquals(screen.getString((Integer) step[0]), ShadowToast.getTextOfLatestToast());
            // Payment type is picked from a list rather than typed.
            if ((Integer) step[1] == 0) {
                screen.findViewById(R.id.payment_tv).performClick();
                pick((String) step[2]);
            } else {
                type(screen, (Integer) step[1], (String) step[2]);
            }
        }
        // An unknown customer offers no existing addresses.
        settle();
        // "New Person" with 66123456 is not a known customer, so the link stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.select_from_existing_address_tv).getVisibility());

        // At most three decimals: the fourth is dropped with a warning.
        type(screen, R.id.amount_etv, "7.1234");
        // 7.1234 is cut to 7.123 as it is typed.
        assertEquals("7.123", text(screen, R.id.amount_etv));
        assertEquals(screen.getString(R.string.amount_decimal_validation_txt), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.create_new_order_tv).performClick();
        await(() -> "Order created successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The order is stored with the three-decimal amount.
        assertEquals(7.123, order("3001").getDouble("TotalAmount"), 0.0001);
    }

    @Test
    public void pharmacistEditsOrderThroughGetDetails() throws Exception {
        login("50000004", "pharma123");
        // Opens the details of order ID 1.
        Intent open = new Intent().putExtra("ID", 1);
        OrderDetailsActivity details = start(OrderDetailsActivity.class, open);
        details.findViewById(R.id.edit_icon_img).performClick();
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The intent is read inside the await because getNextStartedActivityForResult removes it
        // from the queue.
        await(() -> (started[0] = shadowOf(details).getNextStartedActivityForResult()) != null);
        ShadowActivity.IntentForResult edit = started[0];
        assertEquals(NewOrderActivity.class.getName(), edit.intent.getComponent().getClassName());

        // The captured intent is replayed to open the edit screen by hand.
        NewOrderActivity screen = start(NewOrderActivity.class, edit.intent);
        assertEquals(screen.getString(R.string.edit_order), text(screen, R.id.title_tv));
        // Scanning is hidden, but still takes up space, when editing.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.scan_icon_img).getVisibility());
        assertEquals("1001", text(screen, R.id.order_number_etv));
        assertEquals("Mona Ali", text(screen, R.id.customer_name_etv));
        assertEquals("Cash", text(screen, R.id.payment_tv));
        assertEquals("15", text(screen, R.id.street_etv));

        type(screen, R.id.amount_etv, "13");
        screen.findViewById(R.id.payment_tv).performClick();
        pick("KNET");
        screen.findViewById(R.id.create_new_order_tv).performClick();
        // A successful edit closes the screen with RESULT_OK instead of clearing it.
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Back on the details screen the result reloads the edited order.
        shadowOf(details).receiveResult(edit.intent, Activity.RESULT_OK, null);
        // The reloaded details show KNET, and the amount 13 with three decimals and "KD".
        await(() -> text(details, R.id.payment_mode_val_tv).equals("KNET"));
        assertEquals("13.000 KD", text(details, R.id.amount_val_tv));
        // The edit keeps the order's address ID at 1.
        assertEquals(1, post("order/getdetails", new JSONObject().put("OrderID", 1)).getJSONObject("Detail").getInt("CustomerAddressID"));
    }

    @Test
    public void scannedCodeOfTenFieldsFillsTheForm() throws Exception {
        login("50000004", "pharma123");
        NewOrderActivity screen = start(NewOrderActivity.class, null);
        // The camera permission comes first; once granted the scanner opens.
        screen.findViewById(R.id.scan_icon_img).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1002, shadowOf(screen).getNextStartedActivityForResult().requestCode); // the request, not the scanner
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is handed to the activity under the same request code 1002 it asked with; the
        // scanner is started only then.
        screen.onRequestPermissionsResult(1002, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ScannerActivity.class.getName(), scan.intent.getComponent().getClassName());

        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        // Ten hyphen-separated fields, read as number, name, mobile, amount, payment, area, block,
        // street, jadda and house. The spaces around the string are trimmed, and the lowercase
        // "knet" shows as KNET.
        scanner.handleResult(new Result(" 4001-Ali Test-66123456-12.500-knet-Hawalli-3-Tunis-1-22 ", null, null, BarcodeFormat.QR_CODE));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent data = shadowOf(scanner).getResultIntent();
        // The amount is handed back as text, so "12.500" keeps its trailing zeros.
        assertEquals("12.500", data.getStringExtra("amount"));

        // The scanner's result is fed back to the form by hand.
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, data);
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the look-up of the scanned number
        assertEquals("4001", text(screen, R.id.order_number_etv));
        assertEquals("Ali Test", text(screen, R.id.customer_name_etv));
        assertEquals("66123456", text(screen, R.id.customer_mobile_etv));
        assertEquals("12.500", text(screen, R.id.amount_etv));
        assertEquals("KNET", text(screen, R.id.payment_tv));
        assertEquals("Hawalli", text(screen, R.id.area_etv));
        assertEquals("3", text(screen, R.id.block_etv));
        assertEquals("Tunis", text(screen, R.id.street_etv));
        assertEquals("1", text(screen, R.id.jadda_etv));
        assertEquals("22", text(screen, R.id.house_no_etv));

        // Nine fields are not enough: the scanner refuses and hands nothing back.
        ScannerActivity second = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        second.handleResult(new Result("4002-Ali-66123456-1.000-cash-Hawalli-3-Tunis-1", null, null, BarcodeFormat.QR_CODE));
        assertEquals("Invalid QR-Code!", ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        // The refused scan ends with RESULT_CANCELED and no result intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(second).getResultCode());
        assertNull(shadowOf(second).getResultIntent());
        // A whole amount is handed on as it is.
        ScannerActivity whole = Robolectric.buildActivity(ScannerActivity.class, scan.intent).setup().get();
        whole.handleResult(new Result("4003-Ali-66123456-7-cash-Hawalli-3-Tunis-1-22", null, null, BarcodeFormat.QR_CODE));
        // An amount of 7 stays "7" and is not padded to three decimals.
        assertEquals("7", shadowOf(whole).getResultIntent().getStringExtra("amount"));
    }

    private static String text(Activity activity, int id) {
        // Reads a view's current text as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** The pharmacist's list row of today's order with this number. */
    private JSONObject order(String number) throws Exception {
        // Today's date in MM/dd/yyyy with English digits is the form the order-list request takes
        // here.
        String today = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date());
        JSONArray orders = post("order/orderlists", new JSONObject().put("date", today)).getJSONArray("Orders");
        for (int i = 0; i < orders.length(); i++) {
            if (orders.getJSONObject(i).getString("OrderNumber").equals(number)) {
                return orders.getJSONObject(i);
            }
        }
        // Fails the test when no row of today's list has that number.
        throw new AssertionError("no order " + number);
    }
}
