/*
 * Exercises the order details screen end to end under Robolectric. Each test logs in as a driver,
 * supervisor or pharmacist through the inherited login, opens orders by ID and checks which views
 * show, which toasts appear and which activities start. Actions go through real clicks on the
 * screen and its dialogs. Results arrive asynchronously, so the tests await a visible outcome
 * before asserting. Order state carries over between steps of one test, so a later step sees an
 * earlier payment, assignment or deletion.
 */
package com.ixnoria.deliveryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Order details per role and status, and the actions on it. */
public class OrderDetailsTest extends AppTestBase {

    @Test
    public void supervisorAssignsReassignsAndNotifiesDriver() throws Exception {
        login("50000003", "super123");
        OrderDetailsActivity screen = open(1);
        assertEquals("#1001", text(screen, R.id.order_id_val_tv));
        // Amounts show three decimals and the KD suffix, so 12.5 reads as 12.500 KD.
        assertEquals("12.500 KD", text(screen, R.id.amount_val_tv));
        // Order 1 is new and unassigned for the supervisor, so only the assign action and the
        // no-delivery message show; driver, notify, edit, delete and the driver's trip actions
        // stay hidden.
        assertShown(screen, R.id.assign_driver_action_tv, R.id.no_delivery_message_tv);
        assertHidden(screen, R.id.notify_driver_action_tv, R.id.driver_name_val_tv, R.id.no_driver_assigned_message_tv,
                R.id.edit_icon_img, R.id.delete_icon_img, R.id.delivery_action_tv, R.id.cancel_delivery_action_tv,
                R.id.cash_collect_action_tv);
        // No driver yet: the driver map is not offered.
        screen.findViewById(R.id.assign_info_lbl_tv).performClick();
        assertEquals(screen.getString(R.string.driver_info_not_available), ShadowToast.getTextOfLatestToast());

        // Assigning goes through a picker, and the name appears only once the backend answers,
        // which is why the test waits rather than reading at once.
        screen.findViewById(R.id.assign_driver_action_tv).performClick();
        pick("Bader Saleh");
        await(() -> text(screen, R.id.driver_name_val_tv).equals("Bader Saleh"));
        assertEquals("Assigned", text(screen, R.id.order_status_val_tv));
        // After a first assignment the same action is relabelled to reassign and the notify action
        // appears.
        assertEquals(screen.getString(R.string.reassign_a_driver), text(screen, R.id.assign_driver_action_tv));
        assertShown(screen, R.id.assign_driver_action_tv, R.id.notify_driver_action_tv, R.id.driver_name_val_tv);

        // Reassigning replaces the driver; with a driver present, the info label opens the map
        // instead of the toast.
        screen.findViewById(R.id.assign_driver_action_tv).performClick();
        pick("Ahmad Hassan");
        await(() -> text(screen, R.id.driver_name_val_tv).equals("Ahmad Hassan"));
        screen.findViewById(R.id.assign_info_lbl_tv).performClick();
        Intent map = nextStarted(screen);
        assertEquals(MapsActivity.class.getName(), map.getComponent().getClassName());
        // The map receives the assigned driver's ID as the DriverID extra; the assertion expects 1
        // for this driver.
        assertEquals(1, map.getIntExtra("DriverID", 0));

        screen.findViewById(R.id.notify_driver_action_tv).performClick();
        Dialog notify = ShadowDialog.getLatestDialog();
        notify.findViewById(R.id.done_tv).performClick();
        // An empty message is refused with a toast and the dialog stays open for the user to type
        // one.
        assertEquals(screen.getString(R.string.enter_notify_message), ShadowToast.getTextOfLatestToast());
        assertTrue(notify.isShowing());
        ((TextView) notify.findViewById(R.id.comments_etv)).setText("Customer asks for a call");
        notify.findViewById(R.id.done_tv).performClick();
        // Sending a message shows the backend's toast, and only then does the dialog close.
        await(() -> "Driver notified".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> !ShadowDialog.getLatestDialog().isShowing()); // the reload that follows
    }

    @Test
    public void viewsFollowRoleAndStatus() throws Exception {
        login("50000004", "pharma123");
        OrderDetailsActivity newOrder = open(1);
        // On a new order the pharmacist may edit or delete it and sees the no-driver message;
        // assigning, notifying and delivering are not offered.
        assertShown(newOrder, R.id.edit_icon_img, R.id.delete_icon_img, R.id.no_driver_assigned_message_tv, R.id.no_delivery_message_tv);
        assertHidden(newOrder, R.id.assign_driver_action_tv, R.id.notify_driver_action_tv, R.id.delivery_action_tv);
        OrderDetailsActivity assigned = open(3);
        // Once assigned, order 3 is locked for the pharmacist: edit and delete disappear and the
        // driver's name shows.
        assertHidden(assigned, R.id.edit_icon_img, R.id.delete_icon_img, R.id.notify_driver_action_tv, R.id.assign_driver_action_tv);
        assertEquals("Ahmad Hassan", text(assigned, R.id.driver_name_val_tv));

        login("50000003", "super123");
        OrderDetailsActivity delivered = open(5);
        // A delivered order offers no actions and shows who delivered it, the note, and a date
        // label that carries both the time window and the distance.
        assertHidden(delivered, R.id.assign_driver_action_tv, R.id.notify_driver_action_tv, R.id.no_delivery_message_tv,
                R.id.delivery_action_tv, R.id.cash_collect_action_tv);
        assertEquals("Bader Saleh", text(delivered, R.id.delivery_by_val_tv));
        assertEquals("Handed to the customer", text(delivered, R.id.delivery_note_val_tv));
        assertTrue(text(delivered, R.id.delivery_date_label_tv).contains("09:00 - 09:40"));
        assertTrue(text(delivered, R.id.delivery_date_label_tv).contains("6.2 KM"));
        OrderDetailsActivity cancelled = open(6);
        // A cancelled order shows its reason in the same note field as a delivery note.
        assertEquals("Customer not available", text(cancelled, R.id.delivery_note_val_tv));

        // A driver sees his actions, but none works before the trip is started.
        login("50000001", "driver123");
        OrderDetailsActivity notStarted = open(3);
        assertShown(notStarted, R.id.cash_collect_action_tv, R.id.delivery_action_tv, R.id.cancel_delivery_action_tv);
        assertHidden(notStarted, R.id.notify_driver_action_tv, R.id.assign_driver_action_tv, R.id.no_delivery_message_tv);
        for (int action : new int[]{R.id.cash_collect_action_tv, R.id.delivery_action_tv, R.id.cancel_delivery_action_tv}) {
            // The toast is cleared before each click, so the assertion sees this click's toast and
            // not one left from the previous pass.
            ShadowToast.reset();
            notStarted.findViewById(action).performClick();
            assertEquals(notStarted.getString(R.string.trip_start_alert), ShadowToast.getTextOfLatestToast());
        }
        // The driver's own info label does not open the map.
        assertFalse(notStarted.findViewById(R.id.assign_info_lbl_tv).isClickable());
    }

    @Test
    public void driverCollectsFullCashThenDeliversWithCoveredKilometres() throws Exception {
        login("50000001", "driver123");
        // The driver's covered distance is stored in metres before the screen opens; 1359.9104 m
        // is about 1.36 km, which later reads as 1.4 KM.
        app.getPreferenceData().setDriverCoveredDistance(1359.9104f);
        OrderDetailsActivity screen = open(4);
        assertEquals("5.500 KD", text(screen, R.id.balance_amount_val_tv));
        // Full payment is required before delivery.
        screen.findViewById(R.id.delivery_action_tv).performClick();
        // For order 4 the delivery action answers with the cash alert, not the trip-start toast
        // seen for order 3 earlier.
        assertEquals(screen.getString(R.string.cash_collect_alert_text), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.cash_collect_action_tv).performClick();
        Dialog cash = ShadowDialog.getLatestDialog();
        TextView amount = cash.findViewById(R.id.amount_etv);
        // The amount is prefilled with the whole balance and disabled, so on this order the driver
        // cannot change what is collected.
        assertEquals("5.5", amount.getText().toString());
        assertFalse(amount.isEnabled());
        // Each pair is an input and the toast it must produce: empty, zero and a lone dot are
        // refused, and 6 exceeds the 5.5 balance. The last message joins two strings with 5.5
        // between them, which Java renders as 5.5.
        String[][] refusals = {{"", screen.getString(R.string.enter_amount_alert_message)},
                {"0", screen.getString(R.string.enter_valid_collected_amount_alert)},
                {".", screen.getString(R.string.enter_valid_collected_amount_alert)},
                {"6", screen.getString(R.string.you_can_enter_max) + 5.5 + screen.getString(R.string.amount_lbl)}};
        for (String[] refusal : refusals) {
            amount.setText(refusal[0]);
            cash.findViewById(R.id.done_tv).performClick();
            assertEquals(refusal[1], ShadowToast.getTextOfLatestToast());
        }
        // The full amount with a comment is accepted: the balance drops to 0.000 KD, paid reads
        // 5.500 KD and the collect action hides.
        amount.setText("5.5");
        ((TextView) cash.findViewById(R.id.comments_etv)).setText("Paid in cash");
        cash.findViewById(R.id.done_tv).performClick();
        await(() -> text(screen, R.id.balance_amount_val_tv).equals("0.000 KD"));
        assertEquals("5.500 KD", text(screen, R.id.paid_amount_val_tv));
        assertHidden(screen, R.id.cash_collect_action_tv);

        // With the balance settled, delivery opens its dialog instead of the cash alert.
        screen.findViewById(R.id.delivery_action_tv).performClick();
        Dialog deliver = ShadowDialog.getLatestDialog();
        ((TextView) deliver.findViewById(R.id.comments_etv)).setText("Left with the guard");
        deliver.findViewById(R.id.done_tv).performClick();
        await(() -> text(screen, R.id.order_status_val_tv).equals("Delivered"));
        assertEquals("Left with the guard", text(screen, R.id.delivery_note_val_tv));
        assertHidden(screen, R.id.delivery_action_tv, R.id.cancel_delivery_action_tv);
        // The metres covered go out as kilometres with one decimal.
        assertEquals("1.4 KM", post("order/details", 4).getJSONObject("Details").getJSONObject("DeliveryInfo").getString("NoOfKms"));
        // The same kilometres reach the screen's date label after the reload.
        assertTrue(text(screen, R.id.delivery_date_label_tv).contains("1.4 KM"));
    }

    @Test
    public void driverPaysPartOfOpenOrderThenCancelsWithReason() throws Exception {
        login("50000001", "driver123");
        app.getPreferenceData().setDriverCoveredDistance(2250);
        // Checking in and starting order 3 through direct backend calls lets the driver's trip
        // actions work on this screen.
        post("driver/checkin", new JSONObject());
        post("driver/startorder", new JSONObject().put("OrderID", 3));
        OrderDetailsActivity screen = open(3);
        // Without full payment, delivery waits for any payment.
        screen.findViewById(R.id.delivery_action_tv).performClick();
        assertEquals(screen.getString(R.string.cash_collect_alert_text), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.cash_collect_action_tv).performClick();
        Dialog cash = ShadowDialog.getLatestDialog();
        TextView amount = cash.findViewById(R.id.amount_etv);
        // Unlike order 4, the amount here is editable, so part payment is allowed.
        assertTrue(amount.isEnabled());
        amount.setText("5");
        cash.findViewById(R.id.done_tv).performClick();
        // Paying 5 leaves 15.000 KD open, and the collect action stays because a balance remains.
        await(() -> text(screen, R.id.balance_amount_val_tv).equals("15.000 KD"));
        assertShown(screen, R.id.cash_collect_action_tv);
        screen.findViewById(R.id.delivery_action_tv).performClick();
        // After any payment, delivery opens its dialog even though a balance is left; the dialog
        // is recognised by its delivery_hint_tv view.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.delivery_hint_tv) != null);
        // The dialog is dismissed without confirming, so the order stays open for the cancel step.
        ShadowDialog.getLatestDialog().dismiss();

        screen.findViewById(R.id.cancel_delivery_action_tv).performClick();
        // The reasons list appears only after it is loaded, hence the wait.
        await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.container_reasons_layout) != null);
        ViewGroup reasons = ShadowDialog.getLatestDialog().findViewById(R.id.container_reasons_layout);
        // Three reasons come back; tapping the second row cancels the order directly, with no
        // separate confirm.
        assertEquals(3, reasons.getChildCount());
        View wrongAddress = reasons.getChildAt(1);
        assertEquals("Wrong address", ((TextView) wrongAddress.findViewById(R.id.comments_tv)).getText().toString());
        wrongAddress.performClick();
        await(() -> text(screen, R.id.order_status_val_tv).equals("Cancelled"));
        assertEquals("Wrong address", text(screen, R.id.delivery_note_val_tv));
        // The cancellation also records the distance: 2250 m is 2.25 km and is shown as 2.3 KM, so
        // a half rounds upward.
        assertTrue(text(screen, R.id.delivery_date_label_tv).contains("2.3 KM"));
        // A cancelled order leaves the driver no action.
        assertHidden(screen, R.id.cash_collect_action_tv, R.id.delivery_action_tv, R.id.cancel_delivery_action_tv);
    }

    @Test
    public void pharmacistCallsMapsMessagesAndDeletes() throws Exception {
        login("50000004", "pharma123");
        OrderDetailsActivity screen = open(1);
        // Calling needs the phone permission; once granted the dialer opens with the number.
        screen.findViewById(R.id.customer_phone_val_tv).performClick();
        // The first tap only requests CALL_PHONE; nothing is dialed until the permission is
        // granted and the number is tapped again.
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        screen.findViewById(R.id.customer_phone_val_tv).performClick();
        Intent dial = nextStarted(screen);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dialer gets the customer's number with a plus sign and the country code.
        assertEquals("tel:+96566000001", dial.getDataString());

        screen.findViewById(R.id.customer_info_lbl_tv).performClick();
        Intent maps = nextStarted(screen);
        assertEquals(Intent.ACTION_VIEW, maps.getAction());
        assertEquals("com.google.android.apps.maps", maps.getPackage());
        // The customer label opens the maps app with a geo query of the address, kept exactly as
        // the screen builds it, double spaces included.
        assertEquals("geo:0,0?q=Salmiya,Block  4,Street  15", maps.getData().toString());

        screen.findViewById(R.id.comment_icon_img).performClick();
        Intent messages = nextStarted(screen);
        assertEquals(MessagesActivity.class.getName(), messages.getComponent().getClassName());
        // Messages get the order ID and the order's comments as a JSON array string, which is
        // empty for order 1.
        assertEquals(1, messages.getIntExtra("ID", 0));
        assertEquals(0, new JSONArray(messages.getStringExtra("Comments")).length());

        screen.findViewById(R.id.delete_icon_img).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the deletion; the screen then finishes with the backend's
        // toast and RESULT_OK.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertEquals("Order deleted", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Opened again, the order is gone and the screen closes with the backend's message.
        OrderDetailsActivity again = open(1);
        assertEquals("Order not found", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isFinishing());
    }

    /**
     * Starts the details screen for an order ID and waits until it either closes, as for a missing
     * order, or shows its content layout, which is hidden until then. Callers read views only
     * after this returns.
     */
    private static OrderDetailsActivity open(int id) {
        OrderDetailsActivity screen = start(OrderDetailsActivity.class, new Intent().putExtra("ID", id));
        await(() -> screen.isFinishing() || screen.findViewById(R.id.content_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Reads a TextView's text by ID; a view that is not a TextView fails with a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The resource entry name is the failure message, so a failed check names the view.
     */
    private static void assertShown(Activity activity, int... ids) {
        for (int id : ids) {
            assertEquals(activity.getResources().getResourceEntryName(id), View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    private static void assertHidden(Activity activity, int... ids) {
        for (int id : ids) {
            // Hidden means anything but VISIBLE, so both GONE and INVISIBLE pass.
            assertTrue(activity.getResources().getResourceEntryName(id), activity.findViewById(id).getVisibility() != View.VISIBLE);
        }
    }

    /**
     * Sends a backend request whose body holds only the order ID, through the inherited post.
     */
    private JSONObject post(String path, int orderId) throws Exception {
        return post(path, new JSONObject().put("OrderID", orderId));
    }
}
