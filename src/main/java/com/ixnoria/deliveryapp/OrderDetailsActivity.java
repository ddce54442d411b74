/*
 * Shows one order's details and lets the user act on it according to their role. onCreate binds
 * every view and click handler, picks the role from the stored role ID, applies localized labels
 * through languageInit and then calls loadOrderDetails with the order ID taken from the launching
 * intent. When that request succeeds, setData fills the views and sets the shared state fields:
 * balance and paid amounts, full-payment flag, assigned driver and the started flag. The click
 * handlers and dialogs read those fields before they build a request. Each action sends its own
 * request through NWTransactionTask, and most reload the details on success so the screen matches
 * what the server returns. Until setData has run, the fields keep their defaults (zero amounts, no
 * driver, not started), and these defaults decide what the actions allow.
 */
package com.ixnoria.deliveryapp;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.OnClickNotifier;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.UtilsExternalIntent;
import com.ixnoria.deliveryapp.utils.view.CustomDialogNew;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends AppCompatActivity {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;
    /**
     * Request code matched in onRequestPermissionsResult; its branch reads the first grant result
     * and starts nothing further.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1001;
    /**
     * Request code for the call-phone permission; when onRequestPermissionsResult sees it granted,
     * it dials the customer that callCustomer could not dial yet.
     */
    private static final int MY_PERMISSIONS_REQUEST_CALL = 1003;
    /**
     * Formats money with at least one integer digit and exactly three decimals, e.g. 12.5 becomes
     * "12.500" and 0.25 becomes "0.250"; setData appends " KD" to the result.
     */
    final NumberFormat formatter = new DecimalFormat("#0.000");

    private static final int UPDATE_INTERVAL = 10000;
    private static final int FATEST_INTERVAL = 5000;

    private static final int DISPLACEMENT = 0;
    private static final int REQUEST_CHECK_SETTINGS = 1010;

    private static final float ADDRESS_UPDATE_ACCURACY = 30;
    /**
     * Request code for the edit screen; onActivityResult reloads the details only when this code
     * comes back with RESULT_OK.
     */
    private static final int INTENT_FOR_EDIT_ORDER = 1122;

    /**
     * Role values stored in mUserType and tested by the switches in setData; onCreate always
     * assigns one of the three, so the initial -1 never reaches setData.
     */
    private static final int DRIVER = 0;
    private static final int SUPERVISOR = 1;
    private static final int PHARMACIST = 2;

    private TextView mOrderInfoLabelTextView, mOrderIdLabelTextView, mOrderIdValueTextView, mAmountTextView,
            mOrderStatusLabelTextView, mOrderStatusValueTextView,
            mPaymentModeLabelTextView, mPaymentModeValueTextView, mBranchNameLabelTextView, mBranchNameValueTextView,
            mExtraInfoLabelTextView, mExtraInfoValueTextView, mCustomerInfoLabelTextView,
            mNameLabelTextView, mNameValueTextView, mMobileLabelTextView, mMobileValueTextView,
            mAreaLabelTextView, mAreaValueTextView, mAddressLabelTextView, mAddressValueTextView,
            mDriverInfoLabelTextView, mDriverNameLabelTextView, mDriverNameValueTextView, mAssignStatusLabelTextView,
            mAssignADriverActionTextView, mNotifyDriverActionTextView, mNoAssignOfDriverLabelTextView,
            mPaymentInfoLabelTextView, mBalanceAmountLabelTextView, mBalanceAmountValueTextView,
            mPaidAmountLabelTextView, mPaidAmountValueTextView, mCashCollectActionTextView,
            mDeliveryInfoLabelTextView, mDeliveryByLabelTextView, mDeliveryByValueTextView,
            mDeliveryNoteLabelTextView, mDeliveryNoteValueTextView, mDeliveryDateValueTextView,
            mNoDeliveryInfoTextView, mDeliveryActionTextView, mDeliveryCancelActionTextView;

    private ImageView mEditImageView, mDeleteOrderByPharmacistImageView, mMessageImageView, mBackImageView;

    /**
     * Localized texts read from stored label data by languageInit. An empty value means the label
     * was not supplied, and every place that uses one of them falls back to the matching string
     * resource.
     */
    private String cash_collect_alert_text = "", reassign_a_driver = "",
            driver_info_not_available = "", enter_amount_alert_message = "",
            cancel_delivery = "", delivery_now = "", comments = "", trip_start_alert = "",
            enter_valid_collected_amount_alert = "", you_can_enter_max = "", amount_lbl = "",
            enter_collection_comments = "", enter_reason = "", enter_notify_message = "",
            please_enter_your_comments_to_notify_the_assigned_driver = "", notify_now = "",
            please_enter_the_collected_amount_with_your_comments_below = "",
            order_details_title = "", message = "", delete_order_alert_text = "",
            please_enter_your_delivery_notes = "",
            please_enter_your_delivery_cancel_reason = "", enter_comment = "", enter_delivery_note = "",
            assign_driver_dialog_title = "";

    /**
     * Holds the last successful details response; setData and showDriverList read everything from
     * its "Details" object, so before the first load they find nothing there.
     */
    private JSONObject mOrderDetailsJsonObject = new JSONObject();
    /**
     * Order being shown, taken from the "ID" extra in onCreate and sent with the details, edit,
     * delete and delivery requests; it stays 0 when the extra is absent.
     */
    private int mOrderId = 0;
    private int mUserType = -1/*Unknown*/;
    /**
     * Country code placed after "+" both in the displayed number and in the number handed to the
     * dialer.
     */
    private String mSelectedCountryCode = "965";
    /**
     * Set by setData from PaymentCollectionInfo.IsFullPayment. When true, the cash dialog's amount
     * is locked to the balance and delivery requires a zero balance.
     */
    private boolean mIsFullPaymentRequired = false;

    /**
     * Amounts from PaymentCollectionInfo; the balance is both the prefilled and the maximum value
     * in the cash dialog, and both amounts gate showDeliveryDialog.
     */
    private double mBalanceCashAmount = 0.0, mPaidCashAmount = 0.0;

    /**
     * Customer number without country code, set by setData and used by both the display and the
     * dialer.
     */
    private String mMobileNumber = "";

    /**
     * Comments from the details response, handed to MessagesActivity as a JSON string; before any
     * load it serializes as an empty array.
     */
    private JSONArray mCommentsJsonArray = new JSONArray();

    /**
     * Query text for the map intent, rebuilt by setData from the area and the address parts; until
     * then it holds the default shown here.
     */
    private String mCustomerAddress = "Kuwait";

    /**
     * Driver ID from the details, where 0 or less means no driver; setData derives
     * mIsDriverAssigned from it and the notify request targets it.
     */
    private int mAssignedDriverID = 0;
    private boolean mIsDriverAssigned = false;
    /**
     * Label entries for this screen only, picked out of the stored label data by FormName.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();
    /**
     * Updated only for the driver role and only when the response has IsDeliveryStarted. For other
     * roles it stays false, so the cash, delivery and cancel buttons would only show the
     * trip-start warning; setData hides those buttons for non-drivers anyway.
     */
    private boolean mIsDriverStartedTheOrder = false;

    /**
     * Binds views and handlers first, then sets the role, then loads labels and finally requests
     * the details, because the handlers and setData depend on the views and the role being in
     * place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        // Sets the layout direction from the app-wide RTL setting before any view is bound, so the
        // whole screen mirrors together.
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        mEditImageView = findViewById(R.id.edit_icon_img);
        // Edit first fetches the editable base data for this order and only then opens the edit
        // screen; see loadOrderBaseDetailsForEdit.
        mEditImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadOrderBaseDetailsForEdit();
            }
        });

        mDeleteOrderByPharmacistImageView = findViewById(R.id.delete_icon_img);
        mDeleteOrderByPharmacistImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for confirmation with localized or fallback texts; deleteOrder runs only
                // when the user confirms, and declining just closes the dialog.
                CustomDialogNew cdn = new CustomDialogNew(OrderDetailsActivity.this, "",
                        delete_order_alert_text.isEmpty() ? getString(R.string.delete_order_alert_text)
                        : delete_order_alert_text,
                        Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                        Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no, new OnClickNotifier() {
                    @Override
                    public void onClickOk(boolean ok) {
                        if (ok) {
                            deleteOrder();
                        }
                    }
                });
                cdn.show();
            }
        });

        mMessageImageView = findViewById(R.id.comment_icon_img);
        mMessageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the order ID and the comments loaded so far; the messages screen gets
                // whatever mCommentsJsonArray held when the icon was tapped.
                Intent intent = new Intent(OrderDetailsActivity.this, MessagesActivity.class);
                intent.putExtra("ID", mOrderId);
                intent.putExtra("Comments", mCommentsJsonArray.toString());
                startActivity(intent);
            }
        });

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Read before loadOrderDetails runs at the end of onCreate, because that request sends
        // this ID.
        mOrderId = getIntent().getIntExtra("ID", 0);

        mOrderInfoLabelTextView = findViewById(R.id.order_info_lbl_tv);
        mOrderIdLabelTextView = findViewById(R.id.order_id_label_tv);
        mOrderIdValueTextView = findViewById(R.id.order_id_val_tv);

        mAmountTextView = findViewById(R.id.amount_val_tv);

        mOrderStatusLabelTextView = findViewById(R.id.order_status_label_tv);
        mOrderStatusValueTextView = findViewById(R.id.order_status_val_tv);

        mPaymentModeLabelTextView = findViewById(R.id.payment_mode_label_tv);
        mPaymentModeValueTextView = findViewById(R.id.payment_mode_val_tv);

        mBranchNameLabelTextView = findViewById(R.id.branch_name_label_tv);
        mBranchNameValueTextView = findViewById(R.id.branch_name_val_tv);

        mExtraInfoLabelTextView = findViewById(R.id.order_ext_info_label_tv);
        mExtraInfoValueTextView = findViewById(R.id.order_ext_info_val_tv);

        mCustomerInfoLabelTextView = findViewById(R.id.customer_info_lbl_tv);
        mNameLabelTextView = findViewById(R.id.customer_name_label_tv);
        mNameValueTextView = findViewById(R.id.customer_name_val_tv);

        mMobileLabelTextView = findViewById(R.id.customer_phone_label_tv);
        mMobileValueTextView = findViewById(R.id.customer_phone_val_tv);

        mAreaLabelTextView = findViewById(R.id.area_label_tv);
        mAreaValueTextView = findViewById(R.id.area_val_tv);

        mAddressLabelTextView = findViewById(R.id.address_label_tv);
        mAddressValueTextView = findViewById(R.id.address_val_tv);

        // Tapping the displayed number dials it, asking for the call permission first if needed;
        // see callCustomer.
        mMobileValueTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCustomer();
            }
        });

        // Tapping the customer info header opens the map search built from mCustomerAddress.
        mCustomerInfoLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddressInMap();
            }
        });

        mDriverInfoLabelTextView = findViewById(R.id.assign_info_lbl_tv);
        mDriverNameLabelTextView = findViewById(R.id.driver_name_label_tv);
        mDriverNameValueTextView = findViewById(R.id.driver_name_val_tv);

        mAssignStatusLabelTextView = findViewById(R.id.assign_status_val_tv);
        mAssignADriverActionTextView = findViewById(R.id.assign_driver_action_tv);
        mNotifyDriverActionTextView = findViewById(R.id.notify_driver_action_tv);
        mNoAssignOfDriverLabelTextView = findViewById(R.id.no_driver_assigned_message_tv);


        // The assign action lists the drivers contained in the loaded details; for a supervisor
        // whose order already has a driver the same action reassigns.
        mAssignADriverActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDriverList();
            }
        });

        mNotifyDriverActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotifyDialog();
            }
        });

        mDriverInfoLabelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                /*If driver assigned then open the map with driver info else show error message*/
                if (mIsDriverAssigned) {
                    // Passes only the assigned driver's ID; the map screen works from that ID.
                    Intent intent = new Intent(OrderDetailsActivity.this, MapsActivity.class);
                    intent.putExtra("DriverID", mAssignedDriverID);
                    startActivity(intent);
                } else {
                    Toasty.warning(OrderDetailsActivity.this, driver_info_not_available.isEmpty() ?
                            getString(R.string.driver_info_not_available) : driver_info_not_available, Toast.LENGTH_SHORT).show();
                }

            }
        });


        mPaymentInfoLabelTextView = findViewById(R.id.payment_info_lbl_tv);
        mBalanceAmountLabelTextView = findViewById(R.id.balance_amount_label_tv);
        mBalanceAmountValueTextView = findViewById(R.id.balance_amount_val_tv);

        mPaidAmountLabelTextView = findViewById(R.id.paid_amount_label_tv);
        mPaidAmountValueTextView = findViewById(R.id.paid_amount_val_tv);

        mCashCollectActionTextView = findViewById(R.id.cash_collect_action_tv);

        // Cash collection is refused with the trip-start warning until the server reports that
        // this driver started the delivery.
        mCashCollectActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mIsDriverStartedTheOrder) {
                    showCashCollectDialog();
                } else {
                    Toasty.warning(OrderDetailsActivity.this, trip_start_alert.isEmpty() ?
                            getString(R.string.trip_start_alert) : trip_start_alert, Toast.LENGTH_SHORT).show();
                }

            }
        });

        mDeliveryInfoLabelTextView = findViewById(R.id.delivery_info_lbl_tv);
        mDeliveryByLabelTextView = findViewById(R.id.delivery_by_label_tv);
        mDeliveryByValueTextView = findViewById(R.id.delivery_by_val_tv);

        mDeliveryNoteLabelTextView = findViewById(R.id.delivery_note_label_tv);
        mDeliveryNoteValueTextView = findViewById(R.id.delivery_note_val_tv);

        mDeliveryDateValueTextView = findViewById(R.id.delivery_date_label_tv);

        mNoDeliveryInfoTextView = findViewById(R.id.no_delivery_message_tv);
        mDeliveryActionTextView = findViewById(R.id.delivery_action_tv);
        mDeliveryCancelActionTextView = findViewById(R.id.cancel_delivery_action_tv);

        // Delivery also requires a started trip; showDeliveryDialog then checks the payment state
        // before it opens.
        mDeliveryActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mIsDriverStartedTheOrder) {
                    showDeliveryDialog();
                } else {
                    /*Show a message for starting a trip*/
                    Toasty.warning(OrderDetailsActivity.this, trip_start_alert.isEmpty() ?
                            getString(R.string.trip_start_alert) : trip_start_alert, Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Cancelling first fetches the cancel reasons from the server, and the reason dialog opens
        // only when they arrive.
        mDeliveryCancelActionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mIsDriverStartedTheOrder) {
                    loadCancelReason();
                } else {
                    Toasty.warning(OrderDetailsActivity.this, trip_start_alert.isEmpty() ?
                            getString(R.string.trip_start_alert) : trip_start_alert, Toast.LENGTH_SHORT).show();
                }

            }
        });

        /*1. Check user role id form the shared preference data*/
        if (Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
            /*1. It is a Driver*/
            mUserType = DRIVER;
            // Drivers lose the header's drawable, and setClickable(false) must follow
            // setOnClickListener above, because attaching a listener makes the view clickable
            // again; a driver therefore cannot open the driver map.
            mDriverInfoLabelTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(0,
                    0, 0, 0);
            mDriverInfoLabelTextView.setClickable(false);

        } else if (Manager.getInstance().getPreferenceData().getRoleID().equals("3")) {
            /*2. It is a pharmacist*/
            mUserType = PHARMACIST;

            // Pharmacists see the edit and delete icons at first, but setData then keeps them only
            // while the order's StatusID is 1.
            mEditImageView.setVisibility(View.VISIBLE);
            mDeleteOrderByPharmacistImageView.setVisibility(View.VISIBLE);
        } else {
            /*3. Supervisor*/
            mUserType = SUPERVISOR;
        }
        // Labels are loaded before the details request so that texts setData uses, such as
        // reassign_a_driver, are already filled in when it runs.
        languageInit();
        loadOrderDetails();
    }

    private void languageInit() {
        // With no stored label data every label field stays empty and the views keep their layout
        // texts, so each use falls back to string resources.
        if (!Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            try {
                // The stored data is a JSON array of forms; the first form whose FormName matches
                // wins, and with no match mThisScreenLanguageArray stays empty and the loop below
                // does nothing.
                JSONArray rootArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
                for (int index = 0; index < rootArray.length(); index++) {
                    JSONObject formObj = rootArray.getJSONObject(index);
                    if (formObj.getString("FormName").equals("MobileOrderDetailsActivityScreen")) {
                        mThisScreenLanguageArray = formObj.getJSONArray("Labels");
                        break;
                    }
                }
                NLogger.LOG("HomeActivity", "mThisScreenLanguageArray : " + mThisScreenLanguageArray.toString());
                // Each entry is compared against every key below, and its text is read from the
                // property named by the current app language code. An entry that lacks that
                // property throws JSONException, which stops processing of the remaining entries.
                for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {
                    JSONObject jsonObject = mThisScreenLanguageArray.getJSONObject(i);
                    final String LANG = Manager.getAppLanguage();

                    // Keys that only fill fields are used later by toasts and dialogs; keys that
                    // fill views change the screen immediately.
                    if (jsonObject.getString("LabelKey").equals("driver_info_not_available")) {
                        driver_info_not_available = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("trip_start_alert")) {
                        trip_start_alert = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_amount_alert_message")) {
                        enter_amount_alert_message = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_valid_collected_amount_alert")) {
                        enter_valid_collected_amount_alert = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("you_can_enter_max")) {
                        you_can_enter_max = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("amount_lbl")) {
                        amount_lbl = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_collection_comments")) {
                        enter_collection_comments = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_reason")) {
                        enter_reason = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_notify_message")) {
                        enter_notify_message = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("please_enter_your_comments_to_notify_the_assigned_driver")) {
                        please_enter_your_comments_to_notify_the_assigned_driver = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("notify_now")) {
                        notify_now = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("please_enter_the_collected_amount_with_your_comments_below")) {
                        please_enter_the_collected_amount_with_your_comments_below = jsonObject.getString(LANG);
                    }
                    // The title view is looked up here only, because no field keeps it.
                    if (jsonObject.getString("LabelKey").equals("order_details_title")) {
                        order_details_title = jsonObject.getString(LANG);
                        ((TextView) findViewById(R.id.title_tv)).setText(order_details_title);
                    }
                    if (jsonObject.getString("LabelKey").equals("order_info")) {
                        mOrderInfoLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("order_id")) {
                        mOrderIdLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("order_status")) {
                        mOrderStatusLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("payment_mode_lbl")) {
                        mPaymentModeLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("branch_name")) {
                        mBranchNameLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("ext_info_lbl")) {
                        mExtraInfoLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("driver_info")) {
                        mDriverInfoLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("driver_name")) {
                        mDriverNameLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    // Writes to the same view as mAssignStatusLabelTextView, found again by its
                    // ID.
                    if (jsonObject.getString("LabelKey").equals("assigned")) {
                        ((TextView) findViewById(R.id.assign_status_val_tv)).setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("assign_a_driver")) {
                        ((TextView) findViewById(R.id.assign_driver_action_tv)).setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("no_driver_assigned_msg")) {
                        ((TextView) findViewById(R.id.no_driver_assigned_message_tv)).setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("delivery_info")) {
                        mDeliveryInfoLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("delivery_by")) {
                        mDeliveryByLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    // The "delivery_now", "delivery" and "action_by"/"delivery_by" keys overlap:
                    // each pair writes the same view, so whichever entry comes later in the array
                    // decides the text.
                    if (jsonObject.getString("LabelKey").equals("delivery_now")) {
                        mDeliveryActionTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("cancel_delivery")) {
                        mDeliveryCancelActionTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("no_delivery_msg")) {
                        ((TextView) findViewById(R.id.no_delivery_message_tv)).setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("customer_info")) {
                        mCustomerInfoLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("name")) {
                        mNameLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("area")) {
                        mAreaLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("address")) {
                        mAddressLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("delivery")) {
                        mDeliveryActionTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("cash_collect")) {
                        mCashCollectActionTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("payment_info")) {
                        mPaymentInfoLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("balance_amount")) {
                        mBalanceAmountLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("paid_amount")) {
                        mPaidAmountLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("action_by")) {
                        mDeliveryByLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("assign_driver_dialog_title")) {
                        assign_driver_dialog_title = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("message")) {
                        message = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_delivery_note")) {
                        enter_delivery_note = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("enter_comment")) {
                        enter_comment = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("please_enter_your_delivery_cancel_reason")) {
                        please_enter_your_delivery_cancel_reason = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("please_enter_your_delivery_notes")) {
                        please_enter_your_delivery_notes = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("mobile_number")) {
                        mMobileLabelTextView.setText(jsonObject.getString(LANG));
                    }
                    if (jsonObject.getString("LabelKey").equals("notify")) {
                        mNotifyDriverActionTextView.setText(jsonObject.getString(LANG));
                    }
                    // The same "delivery_now" key also fills the field that labels the delivery
                    // dialog's confirm button.
                    if (jsonObject.getString("LabelKey").equals("delivery_now")) {
                        delivery_now = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("comments")) {
                        comments = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("delete_order_alert_text")) {
                        delete_order_alert_text = jsonObject.getString(LANG);
                    }

                    if (jsonObject.getString("LabelKey").equals("reassign_a_driver")) {
                        reassign_a_driver = jsonObject.getString(LANG);
                    }
                    if (jsonObject.getString("LabelKey").equals("cash_collect_alert_text")) {
                        cash_collect_alert_text = jsonObject.getString(LANG);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Without the call permission this only requests it, and the dial happens later in
     * onRequestPermissionsResult if the user grants it. The dialed string is "+", the country code
     * and the number with no separator, e.g. "+" + code + "5551234".
     */
    public void callCustomer() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE},
                    MY_PERMISSIONS_REQUEST_CALL);

        } else {
            UtilsExternalIntent.dialNow(OrderDetailsActivity.this, "+" + mSelectedCountryCode + mMobileNumber);
        }

    }

    /**
     * Only the call request leads to an action; a denied or cancelled request arrives with an
     * empty or non-granted array and nothing happens.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If request is cancelled, the result arrays are empty.

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION:
                if (grantResults.length > 0) {
                    int accessLocationGrant = grantResults[0];
                }
                break;

            case MY_PERMISSIONS_REQUEST_CALL:
                // Redials with the current number, so a grant after a reload uses whatever number
                // setData stored last.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    UtilsExternalIntent.dialNow(OrderDetailsActivity.this, "+" + mSelectedCountryCode + mMobileNumber);
                }
                break;

        }
    }

    /**
     * Builds the cash dialog each time it opens; the values shown come from the fields setData
     * filled on the last load.
     */
    private void showCashCollectDialog() {
        final Dialog dialog = new Dialog(OrderDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.cash_collection_dialog_view);

        final EditText amountEditText = dialog.findViewById(R.id.amount_etv);
        amountEditText.setHint(amount_lbl.isEmpty() ? getString(R.string.amount) : amount_lbl);

        TextView hintTextView = dialog.findViewById(R.id.hint_cash_collection_tv);
        hintTextView.setText(please_enter_the_collected_amount_with_your_comments_below.isEmpty() ?
                getString(R.string.please_enter_the_collected_amount_with_your_comments_below) :
                please_enter_the_collected_amount_with_your_comments_below);
        // Prefills the full balance via string concatenation of the double, e.g. a balance of 2.5
        // shows "2.5", so confirming without edits collects everything still owed.
        amountEditText.setText("" + mBalanceCashAmount);
        // Puts the cursor after the prefilled amount so typing continues from its end.
        amountEditText.setSelection(amountEditText.length());

        final EditText commentsEditText = dialog.findViewById(R.id.comments_etv);
        commentsEditText.setHint(comments.isEmpty() ? getString(R.string.comments) : comments);
        /*In full payment mode amount editing is completely blocked*/
        if (mIsFullPaymentRequired) {
            // Disabling the field means the prefilled balance is the only amount that can be sent
            // in full-payment mode.
            amountEditText.setEnabled(false);
            amountEditText.setClickable(false);
        }

        TextView doneTextView = dialog.findViewById(R.id.done_tv);
        doneTextView.setText(Manager.getInstance().save.isEmpty() ? getString(R.string.save) : Manager.getInstance().save);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation runs in order and stops at the first failure, leaving the dialog
                // open. An empty amount warns first. A lone "." is rejected before any parse,
                // since Double.parseDouble(".") would throw. A value of zero or less is rejected
                // as invalid. A value above the balance shows the maximum, e.g. a balance of 3.0
                // and an entry of 3.5 give the max text followed by "3.0" and the amount label.
                String amount = amountEditText.getText().toString().trim();
                String comment = commentsEditText.getText().toString().trim();

                if (amount.isEmpty()) {
                    /*No amount entered so display the alert message*/
                    Toasty.warning(OrderDetailsActivity.this, enter_amount_alert_message.isEmpty() ?
                            getString(R.string.enter_amount_alert_message) : enter_amount_alert_message, Toast.LENGTH_SHORT).show();
                } else if (amount.equals(".") || Double.parseDouble(amount) <= 0.0) {
                    Toasty.warning(OrderDetailsActivity.this, enter_valid_collected_amount_alert.isEmpty() ?
                            getString(R.string.enter_valid_collected_amount_alert) : enter_valid_collected_amount_alert, Toast.LENGTH_SHORT).show();
                } else if (Double.parseDouble(amount) > mBalanceCashAmount) {
                    Toasty.warning(OrderDetailsActivity.this, (you_can_enter_max.isEmpty() ? getString(R.string.you_can_enter_max) : you_can_enter_max) +
                            mBalanceCashAmount + (amount_lbl.isEmpty() ? getString(R.string.amount_lbl) : amount_lbl), Toast.LENGTH_SHORT).show();
                } else {
                    // Only valid input reaches this point, and the amount is sent as the trimmed
                    // text, not as the parsed number.
                    dialog.dismiss();
                    updateCashCollectInfoNow(mOrderId, amount, comment);
                }
            }
        });

        dialog.show();
    }

    /**
     * Notify dialog for the assigned driver; a supervisor with an assigned driver is the only role
     * setData shows the notify action to, so mAssignedDriverID is above zero when it opens.
     */
    private void showNotifyDialog() {
        final Dialog dialog = new Dialog(OrderDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.notify_dialog_view);

        TextView hintTextView = dialog.findViewById(R.id.notify_hints_tv);
        hintTextView.setText(please_enter_your_comments_to_notify_the_assigned_driver.isEmpty() ?
                getString(R.string.please_enter_your_comments_to_notify_the_assigned_driver) :
                please_enter_your_comments_to_notify_the_assigned_driver);

        final EditText commentsEditText = dialog.findViewById(R.id.comments_etv);
        commentsEditText.setHint(comments.isEmpty() ? getString(R.string.comments) : comments);

        TextView doneTextView = dialog.findViewById(R.id.done_tv);
        doneTextView.setText(notify_now.isEmpty() ? getString(R.string.notify_now) : notify_now);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String comment = commentsEditText.getText().toString().trim();

                // Whitespace-only input is trimmed to empty, so it is refused like no input and
                // the dialog stays open.
                if (comment.isEmpty()) {
                    /*No message entered so display the alert message*/
                    Toasty.warning(OrderDetailsActivity.this, enter_notify_message.isEmpty() ?
                            getString(R.string.enter_notify_message) : enter_notify_message, Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    notifyDriver(mAssignedDriverID, comment);
                }
            }
        });

        dialog.show();
    }

    /**
     * Builds one tappable row per entry in "Reasons". An empty array opens a dialog with no rows.
     * A missing array, or a bad entry partway through the loop, ends in the catch and no dialog is
     * shown.
     */
    private void showDeliveryCancelDialog(JSONObject details) {
        try {
            final JSONArray reasonsJsonArray = details.getJSONArray("Reasons");

            final Dialog dialog = new Dialog(OrderDetailsActivity.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.cancel_delivery_dialog_view);

            TextView hintTextView = dialog.findViewById(R.id.cancel_delivery_hints_tv);
            hintTextView.setText(please_enter_your_delivery_cancel_reason.isEmpty() ?
                    getString(R.string.please_enter_your_delivery_cancel_reason) :
                    please_enter_your_delivery_cancel_reason);

            LinearLayout containerLayout = dialog.findViewById(R.id.container_reasons_layout);

            for (int index = 0; index < reasonsJsonArray.length(); index++) {
                View child = View.inflate(OrderDetailsActivity.this, R.layout.cancel_reason_item_view, null);

                final TextView commentsTextView = child.findViewById(R.id.comments_tv);
                commentsTextView.setText(reasonsJsonArray.getJSONObject(index).getString("OrderCancelReasonName"));

                /*Store ID of the reason in the item view tag field*/
                child.setTag(reasonsJsonArray.getJSONObject(index).getInt("OrderCancelReasonID"));
                // Each row's tag holds its reason ID as a boxed Integer, which the listener
                // unboxes; tapping a row closes the dialog and sends the cancellation at once.
                child.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int reasonId = (Integer) view.getTag();
                        dialog.dismiss();
                        cancelDeliveryInfoNow(mOrderId, reasonId);
                    }
                });

                containerLayout.addView(child);
            }

            dialog.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks the payment state before opening the dialog.
     */
    private void showDeliveryDialog() {
        /*If the full paid option is checking then check the cash is collected or not*/
        /* If not check the PAID amount is greater than 0*/
        if (mIsFullPaymentRequired) {
            // Full payment requires the balance to be exactly zero, e.g. a balance of 1.5 warns
            // and returns.
            if (mBalanceCashAmount != 0.00) {
                Toasty.warning(this, cash_collect_alert_text.isEmpty() ?
                        getString(R.string.cash_collect_alert_text) :
                        cash_collect_alert_text, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            // Without full payment some cash must already be recorded: a paid amount of 0 warns,
            // while 0.5 lets the dialog open.
            if (mPaidCashAmount == 0.00) {
                Toasty.warning(this, cash_collect_alert_text.isEmpty() ?
                        getString(R.string.cash_collect_alert_text) :
                        cash_collect_alert_text, Toast.LENGTH_SHORT).show();
                return;
            }
        }


        final Dialog dialog = new Dialog(OrderDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delivery_dialog_view);

        TextView hintTextView = dialog.findViewById(R.id.delivery_hint_tv);
        hintTextView.setText(please_enter_your_delivery_notes.isEmpty() ?
                getString(R.string.please_enter_your_delivery_notes) : please_enter_your_delivery_notes);

        final EditText commentsEditText = dialog.findViewById(R.id.comments_etv);
        commentsEditText.setHint(comments.isEmpty() ? getString(R.string.comments) : comments);

        TextView doneTextView = dialog.findViewById(R.id.done_tv);
        doneTextView.setText(delivery_now.isEmpty() ? getString(R.string.delivery_now) : delivery_now);
        doneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The delivery note may be empty, unlike the notify message; the comment is sent
                // as typed after trimming.
                String comment = commentsEditText.getText().toString().trim();
                dialog.dismiss();
                updateDeliveryInfoNow(mOrderId, comment);
            }
        });

        dialog.show();
    }


    /**
     * Fills every view from the "Details" object in a fixed order and sets the shared state
     * fields. A missing key throws JSONException and skips everything after it, so views and
     * fields later in the order keep their previous values. loadOrderDetails shows the content
     * afterwards either way.
     */
    private void setData() {
        try {

            // Comments are taken first so the messages screen gets the newest list even if a later
            // key is missing.
            mCommentsJsonArray = mOrderDetailsJsonObject.getJSONObject("Details").getJSONArray("Comments");

            mOrderIdValueTextView.setText("#" + mOrderDetailsJsonObject.getJSONObject("Details").getString("OrderNumber"));
            // TotalAmount goes through the three-decimal formatter, e.g. 7 becomes "7.000 KD".
            mAmountTextView.setText(formatter.format(mOrderDetailsJsonObject.getJSONObject("Details").getDouble("TotalAmount")) + " KD");
            mOrderStatusValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("Status"));
            mPaymentModeValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("PaymentType"));
            mBranchNameValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("Branch"));
            mExtraInfoValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("AdditionalInfo"));

            String addressValue = mOrderDetailsJsonObject.getJSONObject("Details").getString("CustomerAddress");

            // Splitting on commas, e.g. "5,12,34" with area "A" gives "A,Block 12,Street 34": the
            // first part is dropped, and parts after the third are ignored too.
            String[] addressArray = addressValue.split(",");
            // With fewer than three parts, e.g. "House 5,Road", the result is the area, a comma
            // and the whole address.
            String area = mOrderDetailsJsonObject.getJSONObject("Details").getString("Area");
            // An address without block and street parts is searched as it stands.
            mCustomerAddress = addressArray.length < 3 ? area + "," + addressValue : area + "," + "Block " + addressArray[1] + "," + "Street " + addressArray[2];


            // Stays 0 when StatusID is absent, so the colour is left unchanged and the order
            // counts as neither status 1 nor status 3 or 4 in the checks below.
            int orderStatus = 0;
            if (mOrderDetailsJsonObject.getJSONObject("Details").has("StatusID")) {
                orderStatus = mOrderDetailsJsonObject.getJSONObject("Details").getInt("StatusID");

                // Statuses 1 to 4 get their own colours, and any other reported ID is shown in
                // gray.
                switch (orderStatus) {
                    case 1:
                        mOrderStatusValueTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                        break;
                    case 2:
                        mOrderStatusValueTextView.setTextColor(getResources().getColor(R.color.colorYellow));
                        break;
                    case 3:
                        mOrderStatusValueTextView.setTextColor(getResources().getColor(R.color.red3));
                        break;
                    case 4:
                        mOrderStatusValueTextView.setTextColor(getResources().getColor(R.color.green4));
                        break;
                    default:
                        mOrderStatusValueTextView.setTextColor(getResources().getColor(R.color.gray_3));
                        break;
                }
            }

            if (mUserType == DRIVER) {
                // For drivers the flag changes only when the key is present; otherwise the value
                // from an earlier load stays.
                if (mOrderDetailsJsonObject.getJSONObject("Details").has("IsDeliveryStarted"))
                    mIsDriverStartedTheOrder = mOrderDetailsJsonObject.getJSONObject("Details").getBoolean("IsDeliveryStarted");
            }
            // Overrides the visibility set in onCreate: edit and delete remain only for a
            // pharmacist whose order has StatusID 1, and a reload with another status hides them.
            if (mUserType == PHARMACIST && orderStatus == 1) {
                mEditImageView.setVisibility(View.VISIBLE);
            } else {
                mEditImageView.setVisibility(View.GONE);
            }

            if (mUserType == PHARMACIST && orderStatus == 1) {
                mDeleteOrderByPharmacistImageView.setVisibility(View.VISIBLE);
            } else {
                mDeleteOrderByPharmacistImageView.setVisibility(View.GONE);
            }

            mNameValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("CustomerName"));

            mMobileNumber = mOrderDetailsJsonObject.getJSONObject("Details").getString("CustomerMobileNumber");
            // Displayed with a hyphen between code and number, while the dialer gets both joined
            // with no separator.
            mMobileValueTextView.setText("+" + mSelectedCountryCode + "-" + mMobileNumber);

            mAreaValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("Area"));
            mAddressValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("CustomerAddress"));

            // Read with getInt, so an absent key aborts setData; any value above zero counts as an
            // assigned driver.
            mAssignedDriverID = mOrderDetailsJsonObject.getJSONObject("Details").getInt("AssignedDriverID");
            mIsDriverAssigned = mAssignedDriverID > 0;

            if (mIsDriverAssigned) {
                /*Driver has been assigned to this order*/
                mDriverNameValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("AssignedDriver"));
                // Assigned-driver layout: name and status rows visible, the unassigned message and
                // the assign action hidden until the role switch decides.
                mDriverNameLabelTextView.setVisibility(View.VISIBLE);
                mDriverNameValueTextView.setVisibility(View.VISIBLE);
                mAssignStatusLabelTextView.setVisibility(View.VISIBLE);

                mNoAssignOfDriverLabelTextView.setVisibility(View.GONE);
                mAssignADriverActionTextView.setVisibility(View.GONE);

                // Only a supervisor gets the notify action and the assign action relabelled as
                // reassign; drivers and pharmacists see neither.
                switch (mUserType) {
                    case DRIVER:
                        mNotifyDriverActionTextView.setVisibility(View.GONE);
                        break;
                    case SUPERVISOR:
                        mNotifyDriverActionTextView.setVisibility(View.VISIBLE);

                        mAssignADriverActionTextView.setVisibility(View.VISIBLE);
                        mAssignADriverActionTextView.setText(reassign_a_driver.isEmpty() ?
                                getString(R.string.reassign_a_driver) : reassign_a_driver);
                        break;
                    case PHARMACIST:
                        mNotifyDriverActionTextView.setVisibility(View.GONE);

                        break;
                }
            } else {
                /*Driver is not assigned to this order*/
                mNotifyDriverActionTextView.setVisibility(View.GONE);
                // Every driver-related view is hidden first so a reload that moves from assigned
                // to unassigned leaves no stale row, and the switch then reveals only what the
                // role needs.
                mDriverNameLabelTextView.setVisibility(View.GONE);
                mDriverNameValueTextView.setVisibility(View.GONE);
                mAssignStatusLabelTextView.setVisibility(View.GONE);

                mNoAssignOfDriverLabelTextView.setVisibility(View.GONE);
                mAssignADriverActionTextView.setVisibility(View.GONE);

                // Drivers and pharmacists see the no-driver message, while supervisors get the
                // assign action instead.
                switch (mUserType) {
                    case DRIVER:
                        mNoAssignOfDriverLabelTextView.setVisibility(View.VISIBLE);
                        break;
                    case SUPERVISOR:
                        mAssignADriverActionTextView.setVisibility(View.VISIBLE);
                        break;
                    case PHARMACIST:
                        mNoAssignOfDriverLabelTextView.setVisibility(View.VISIBLE);
                        break;
                }
            }

            /*when the order status is either "Canceled" or Delivered then don't show the ASSIGN or 'REASSIGN" Option and NOTIFY option*/
            if (orderStatus == 3 || orderStatus == 4) {
                // Runs after the role switch, so for status 3 or 4 it wins over whatever the
                // switch made visible.
                mNotifyDriverActionTextView.setVisibility(View.GONE);
                mAssignADriverActionTextView.setVisibility(View.GONE);
            }

            /*payment Page*/
            mPaidCashAmount = mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("PaymentCollectionInfo").getDouble("PaidAmount");
            // Both amounts are read before the cash and delivery checks that depend on them; the
            // dialogs use these values until the next reload.
            mBalanceCashAmount = mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("PaymentCollectionInfo").getDouble("BalanceAmount");

            mBalanceAmountValueTextView.setText(formatter.format(mBalanceCashAmount) + " KD");
            mPaidAmountValueTextView.setText(formatter.format(mPaidCashAmount) + " KD");

            // Cash collection is offered only to drivers with a positive balance, e.g. a balance
            // of 0.0 hides it even for a driver.
            if (mBalanceCashAmount > 0 && mUserType == DRIVER) {
                mCashCollectActionTextView.setVisibility(View.VISIBLE);
            } else {
                mCashCollectActionTextView.setVisibility(View.GONE);
            }

            /*when the order status is either "Canceled" or Delivered then don't show the collect option of balance amount*/
            if (orderStatus == 3 || orderStatus == 4) {
                // Applied after the role check so statuses 3 and 4 always hide collection.
                mCashCollectActionTextView.setVisibility(View.GONE);
            }
            /*Delivery Info*/

            mIsFullPaymentRequired = mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("PaymentCollectionInfo").getBoolean("IsFullPayment");
            // Drivers get the deliver and cancel actions, while other roles get the no-delivery
            // message; IsFullPayment is read just before this switch, so a missing key skips it
            // too.
            switch (mUserType) {
                case DRIVER:
                    mNoDeliveryInfoTextView.setVisibility(View.GONE);
                    mDeliveryActionTextView.setVisibility(View.VISIBLE);
                    mDeliveryCancelActionTextView.setVisibility(View.VISIBLE);
                    break;
                case SUPERVISOR:
                    mNoDeliveryInfoTextView.setVisibility(View.VISIBLE);
                    mDeliveryActionTextView.setVisibility(View.GONE);
                    mDeliveryCancelActionTextView.setVisibility(View.GONE);
                    break;
                case PHARMACIST:
                    mNoDeliveryInfoTextView.setVisibility(View.VISIBLE);
                    mDeliveryActionTextView.setVisibility(View.GONE);
                    mDeliveryCancelActionTextView.setVisibility(View.GONE);
                    break;
            }

            /*when the order status is either "Canceled" or Delivered then hide the delivery actions and show the delivery details*/
            if (orderStatus == 3 || orderStatus == 4) {
                /*Hide some views*/
                mNoDeliveryInfoTextView.setVisibility(View.GONE);
                // For status 3 or 4 the role-based actions are hidden again and the delivery
                // result rows are revealed, including the extra layout found by its ID.
                mDeliveryActionTextView.setVisibility(View.GONE);
                mDeliveryCancelActionTextView.setVisibility(View.GONE);

                // The "delivered by" row shows the AssignedDriver name from Details.
                mDeliveryByValueTextView.setVisibility(View.VISIBLE);
                mDeliveryNoteValueTextView.setVisibility(View.VISIBLE);
                mDeliveryDateValueTextView.setVisibility(View.VISIBLE);
                mDeliveryByLabelTextView.setVisibility(View.VISIBLE);
                mDeliveryNoteLabelTextView.setVisibility(View.VISIBLE);
                findViewById(R.id.layout_1_2_2).setVisibility(View.VISIBLE);

                /*Delivery by*/
                mDeliveryByValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getString("AssignedDriver"));

                /*LOAD Delivery Notes*/
                if (orderStatus == 3)
                    mDeliveryNoteValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("DeliveryInfo").getString("CancelReason"));
                else
                    mDeliveryNoteValueTextView.setText(mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("DeliveryInfo").getString("Comments"));

                /*Date view*/
                String htmlData = "<font color=#767272>" + mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("DeliveryInfo").getString("Date") + "</font>" +
                        " <font color=#cecdcd>   |    </font><font color=#FF9800>" + mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("DeliveryInfo").getString("StartTime") +
                        " - " + mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("DeliveryInfo").getString("EndTime") + "</font>" +
                        " <br><font color=#43a422>" + mOrderDetailsJsonObject.getJSONObject("Details").getJSONObject("DeliveryInfo").getString("NoOfKms") + "</font>";
                // Combines the date, the start and end times, and on a second line the distance
                // into one coloured HTML string parsed by Html.fromHtml.
                mDeliveryDateValueTextView.setText(Html.fromHtml(htmlData));

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showAddressInMap() {
        /*This intent will help you to launch  the google maps application with the destination address as "mCustomerAddress*/
        NLogger.LOG("mCustomerAddress", mCustomerAddress);
        // Builds a geo URI whose query is the raw mCustomerAddress text, e.g. "geo:0,0?q=A,Block
        // 12,Street 34", and limits the intent to the maps package named below.
        Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + mCustomerAddress);
        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        mapIntent.setPackage("com.google.android.apps.maps");
        startActivity(mapIntent);

    }

    /*Load order details*/
    private void loadOrderDetails() {
        // Request body carries the app language and mOrderId; this is called from onCreate, after
        // a successful edit and after each successful action.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("OrderID", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Content is hidden during the request and shown again only after setData; on failure the
        // error is toasted and the screen closes, so a failed reload after an action also closes
        // it.
        findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/order/details", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            // The response object replaces the previous details entirely before
                            // setData reads it.
                            mOrderDetailsJsonObject = (JSONObject) resultBundle.object;
                            setData();

                            findViewById(R.id.content_layout).setVisibility(View.VISIBLE);
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }

    /*Load the Delivery cancel reason*/
    private void loadCancelReason() {
        // Only the language code is sent, so the reasons are the same for every order.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/order/cancelreasons", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        // On success the reason dialog opens with the whole response object, which
                        // must contain "Reasons".
                        if (resultBundle.flag) {
                            JSONObject jsonObject = (JSONObject) resultBundle.object;
                            showDeliveryCancelDialog(jsonObject);
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_SHORT).show();
                            // A failure here closes the screen, unlike the action requests, which
                            // only toast their errors.
                            finish();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);

    }

    /*Load the order Base details for edit*/
    private void loadOrderBaseDetailsForEdit() {
        // Fetches the editable base data separately from the display details and passes it to
        // NewOrderActivity as a JSON string.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("OrderID", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/order/getdetails", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {

                            JSONObject orderBaseDetailsJsonObject = (JSONObject) resultBundle.object;

                            Intent intent = new Intent(OrderDetailsActivity.this, NewOrderActivity.class);
                            intent.putExtra("DetailsJson", orderBaseDetailsJsonObject.toString());
                            // Started for a result so onActivityResult can reload once the edit
                            // reports RESULT_OK.
                            startActivityForResult(intent, INTENT_FOR_EDIT_ORDER);
                        } else {
                            // On failure the screen stays open and nothing is started.
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code or a cancelled edit leaves the screen as it is.
        if (requestCode == INTENT_FOR_EDIT_ORDER) {
            if (resultCode == RESULT_OK) {
                loadOrderDetails();
            }
        }
    }

    /**
     * Hides the content during the request; both outcomes close the screen, and only success sets
     * RESULT_OK so the launching screen can tell a deletion happened.
     */
    private void deleteOrder() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("OrderID", mOrderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        findViewById(R.id.content_layout).setVisibility(View.INVISIBLE);

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/order/delete", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            Toasty.success(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_SHORT).show();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }

    private void showDriverList() {
        try {
            /*Show the list of driver*/
            AlertDialog.Builder builder = new
                    AlertDialog.Builder(OrderDetailsActivity.this);
            // Title from labels or resources; the list items come from Details.Drivers.
            builder.setTitle(assign_driver_dialog_title.isEmpty() ? getString(R.string.assign_driver_dialog_title) : assign_driver_dialog_title);

            final JSONArray driverJsonArray = mOrderDetailsJsonObject.getJSONObject("Details").getJSONArray("Drivers");

            // Names are stored in JSON order so the tapped index "which" maps back to the same
            // driver entry; a driver without a name leaves a null item in the list.
            final String[] driverNames = new String[driverJsonArray.length()];
            for (int index = 0; index < driverJsonArray.length(); index++) {
                try {
                    driverNames[index] = driverJsonArray.getJSONObject(index).getString("DriverName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            builder.setItems(driverNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    try {
                        // The assignment uses Details.ID from the loaded response rather than
                        // mOrderId.
                        int driverId = driverJsonArray.getJSONObject(which).getInt("DriverID");
                        assignDriverNow(mOrderDetailsJsonObject.getJSONObject("Details").getInt("ID"), driverId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();


        } catch (JSONException e) {
            // A missing Details or Drivers array ends here, and no dialog is shown.
            e.printStackTrace();
        }
    }

    /**
     * Sends the chosen driver and order; on success loadOrderDetails refreshes the driver rows,
     * including the switch to the reassign label.
     */
    private void assignDriverNow(int orderId, int driverId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("DriverID", driverId);
            jsonObject.put("OrderID", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/order/assigndriver", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            // Errors only toast here, so the screen and its data stay as they
                            // were.
                            Toasty.success(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                            /*Update the Status with assigned data*/
                            loadOrderDetails();
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }

    /**
     * PaidAmount is sent as the validated text from the cash dialog, e.g. "2.5", together with the
     * trimmed comment.
     */
    private void updateCashCollectInfoNow(int orderId, String paidAmount, String comments) {
        JSONObject jsonObject = new JSONObject();
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("OrderID", orderId);
            jsonObject.put("PaidAmount", paidAmount);
            jsonObject.put("Comments", comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/driver/updatecashdetails", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            // A reload brings new paid and balance amounts, which decide whether
                            // delivery is allowed next.
                            Toasty.success(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                            /*Reload the order details*/
                            loadOrderDetails();
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }

    /* Delivery Info Update now*/
    private void updateDeliveryInfoNow(int orderId, String comments) {
        // Sends the finishing time and distance along with the delivery note.
        JSONObject jsonObject = new JSONObject();
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("OrderID", orderId);
            // EndTime is the device's current time in 24-hour HH:mm form, e.g. "14:05", formatted
            // with an English locale so the digits stay Western.
            jsonObject.put("EndTime", format.format(Calendar.getInstance().getTime()));
            // The stored covered distance is divided by 1000 and shown with one decimal, e.g.
            // 12345 becomes "12.3 KM"; Locale.US keeps a dot as the decimal separator.
            jsonObject.put("NoOfKms", String.format(Locale.US, "%.1f KM", Manager.getInstance().getPreferenceData().getDriverCoveredDistance() / 1000f));
            jsonObject.put("Comments", comments);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/driver/updatedelivery", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            Toasty.success(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                            /*Reload the order details*/
                            loadOrderDetails();
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }

    /**
     * Builds the same time and distance fields as a delivery but sends the chosen cancel reason ID
     * instead of a comment.
     */
    private void cancelDeliveryInfoNow(int orderId, int reasonId) {
        JSONObject jsonObject = new JSONObject();
        try {
            SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("OrderID", orderId);
            jsonObject.put("EndTime", format.format(Calendar.getInstance().getTime()));
            jsonObject.put("NoOfKms", String.format(Locale.US, "%.1f KM", Manager.getInstance().getPreferenceData().getDriverCoveredDistance() / 1000f));
            jsonObject.put("OrderCancelReasonID", reasonId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/order/cancel", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            // After a successful cancel the reload moves the order to its new
                            // status, and setData then shows the cancel reason in the delivery
                            // rows.
                            Toasty.success(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                            /*Reload the order details*/
                            loadOrderDetails();
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }

    /**
     * The message goes to the given driver ID only; no order ID is sent.
     */
    private void notifyDriver(int driverId, String message) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("LanguageCode", Manager.getAppLanguage());
            jsonObject.put("DriverID", driverId);
            jsonObject.put("Message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask nwTransactionTask = new NWTransactionTask(OrderDetailsActivity.this, Constants.T_COMMON_POST, "https://delivery-api.example/api/notify/driver", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait,
                new Results() {
                    @Override
                    public void onResult(NWResultBundle resultBundle) {
                        if (resultBundle.flag) {
                            // The details are reloaded after a successful notification as well,
                            // even though the request names no order.
                            Toasty.success(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                            /*Reload the order details*/
                            loadOrderDetails();
                        } else {
                            Toasty.error(OrderDetailsActivity.this, resultBundle.message, Toast.LENGTH_LONG).show();
                        }
                    }
                });
        nwTransactionTask.execute(jsonObject);
    }
}
