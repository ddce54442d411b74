/*
 * Lets a user create a delivery order, or edit one passed in as a "DetailsJson" extra, by filling
 * order, customer, amount, payment and address fields, checking them and posting them as one JSON
 * body through NWTransactionTask. onCreate binds the views, switches to edit mode when the extra
 * is present, and then runs languageInit, setNumberLimit and loadAreaList in that order. Area and
 * payment-type lists are cached in the Manager singleton; in edit mode setData fills the form only
 * once those lists exist. Typing a full-length mobile number triggers a customer look-up that sets
 * mCustomerID and offers saved addresses. A QR scan through ScannerActivity, behind a camera
 * permission request, clears the form and prefills it.
 */
package com.ixnoria.deliveryapp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.WindowsUtils;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the IDs that the save request carries (customer, address, order, payment). A value of zero
 * in each of them means nothing has been chosen or looked up yet.
 */
public class NewOrderActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Request code matched in onRequestPermissionsResult. It differs from the scan code so the two
     * callbacks cannot be confused.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1002;
    private ImageView mBackImageView;
    private ImageView mScanImageView;
    /**
     * Request code for ScannerActivity, checked in onActivityResult together with RESULT_OK.
     */
    private static final int INTENT_FOR_SCAN_QR_CODE = 1001;

    final NumberFormat formatter = new DecimalFormat("#0.000");
    private EditText mOrderNumberEditText;
    private EditText mCustomerNameEditText;
    private EditText mCustomerMobileEditText;
    private EditText mAmountEditText;

    private EditText mAreaEditText;
    private EditText mBlockEditText;
    private EditText mStreetEditText;
    private EditText mHouseNumberEditText;
    private EditText mFlatNumberEditText;
    private EditText mAdditionalInfoEditText;

    /**
     * Zero means no area is chosen. A picked saved address or the area dialog sets it, and both
     * clear methods reset it to zero.
     */
    private int mSelectedAreaId = 0;
    /**
     * Zero means no payment type is chosen, and saveOrderByFarmacist refuses to save while it
     * stays zero.
     */
    private int mSelectedPaymentId = 0;

    private TextView mSelectPaymentTypeTextView;
    private TextView mSaveOrderTextView;
    private TextView mSelectAddressTextView;
    private TextView mNewAddressTextView;
    private int mUserType = -1;

    /**
     * Only "91" changes the mobile rules in setNumberLimit; this default, like any other code,
     * gives 8 digits.
     */
    private String mSelectedCountryCode = "965";
    /**
     * The exact length that starts a customer look-up and the minimum length accepted on save.
     * setNumberLimit keeps it equal to the input filter's cap.
     */
    private int mNumberLengthShouldBe = 8;
    /**
     * The "Labels" array of this screen's entry in the label master data. It stays empty when no
     * form entry matches, and then no label is applied.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();

    /**
     * Localised texts filled by languageInit. Each one stays empty when its label is not found,
     * and every place that uses them falls back to the matching string resource when empty.
     */
    private String select_from_existing_addresses = "";
    private String seect_area_alert = "";
    private String enter_amount = "";
    private String enter_falt_number_alert = "";
    private String select_payment_type_alert = "";
    private String enter_valid_amount = "";

    private String enter_house_appartmet_number_alert = "";
    private String enter_customer_valid_mobile = "";

    private String choose_address = "";
    private String enter_street_alert = "";
    private String enter_block_alert = "";
    private String choose_payment_type = "";
    private String choose_area = "";
    private String amount_decimal_validation_txt = "";
    private String enter_customer_name = "";
    private String enter_order_number = "";
    private String enter_customer_mobile = "";

    /**
     * Set in onCreate when the "DetailsJson" extra is present. It chooses the title, makes
     * loadAreaList call setData, and makes a successful save close the screen with RESULT_OK.
     */
    private boolean mIsEditMode = false;
    /**
     * The "Detail" object taken from the extra. setData reads every order field and ID from it.
     */
    private JSONObject mOrderDetailsJsonObject = null;
    /**
     * These IDs are sent unchanged in the save body. mOrderID is set only by setData, so it is
     * zero for every new order.
     */
    private int mCustomerID = 0;
    private int mCustomerAddressID = 0;
    private int mOrderID = 0;

    private EditText mJaddaEditText;
    /**
     * Null until a customer look-up succeeds. The select-address click handler reads it, and that
     * view is made visible only after a successful look-up that returned at least one address.
     */
    private JSONObject mCustomerDetailsJsonObject = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);
        // Mirrors the layout for right-to-left languages, as reported by Manager.
        getWindow().getDecorView().setLayoutDirection(Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        mScanImageView = findViewById(R.id.scan_icon_img);
        mScanImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission, the scanner is started later from
                // onRequestPermissionsResult once access is granted. With the permission, the
                // scanner starts right away.
                if (ActivityCompat.checkSelfPermission(NewOrderActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(NewOrderActivity.this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                } else {
                    Intent in = new Intent(NewOrderActivity.this, ScannerActivity.class);
                    startActivityForResult(in, INTENT_FOR_SCAN_QR_CODE);
                }
            }
        });

        mBackImageView = findViewById(R.id.back_icon_img);
        mBackImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // mIsEditMode is set before parsing. A malformed extra therefore still leaves edit mode
        // on, with mOrderDetailsJsonObject null and the title unchanged, because the exception
        // skips the rest of the block.
        if (getIntent().hasExtra("DetailsJson")) {
            NLogger.LOG("DetailsJson", "True");
            try {
                mIsEditMode = true;
                // The scan entry is hidden in edit mode, so a scan result cannot replace the
                // fields of the order being edited.
                mScanImageView.setVisibility(View.INVISIBLE);
                mOrderDetailsJsonObject = new JSONObject(getIntent().getStringExtra("DetailsJson")).getJSONObject("Detail");
                ((TextView) findViewById(R.id.title_tv)).setText(getString(R.string.edit_order));
                NLogger.LOG("DetailsJson", "mOrderDetailsJsonObject : " + mOrderDetailsJsonObject.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        mNewAddressTextView = findViewById(R.id.new_address_tv);
        mNewAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the address fields and their IDs. Order number, customer, amount and
                // payment stay as they are.
                clearAddressForm();
            }
        });

        mSelectAddressTextView = findViewById(R.id.select_from_existing_address_tv);
        mSelectAddressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Android's org.json getString turns a JSON null into the text "null". The
                    // value is therefore compared as text before it is read as an array.
                    if (!mCustomerDetailsJsonObject.getString("CustomerAddresses").equalsIgnoreCase("null")) {
                        JSONArray mArray = mCustomerDetailsJsonObject.getJSONArray("CustomerAddresses");
                        if (mArray.length() > 0) {
                            // The dialog opens only when at least one saved address exists.
                            showAddressList(mArray);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mOrderNumberEditText = findViewById(R.id.order_number_etv);
        mCustomerNameEditText = findViewById(R.id.customer_name_etv);
        mCustomerMobileEditText = findViewById(R.id.customer_mobile_etv);
        mAmountEditText = findViewById(R.id.amount_etv);

        mAreaEditText = findViewById(R.id.area_etv);
        mBlockEditText = findViewById(R.id.block_etv);
        mStreetEditText = findViewById(R.id.street_etv);
        mHouseNumberEditText = findViewById(R.id.house_no_etv);
        mFlatNumberEditText = findViewById(R.id.flat_no_etv);
        mJaddaEditText = findViewById(R.id.jadda_etv);
        mAdditionalInfoEditText = findViewById(R.id.additional_info_etv);

        mSelectPaymentTypeTextView = findViewById(R.id.payment_tv);
        mSelectPaymentTypeTextView.setOnClickListener(this);

        mSaveOrderTextView = findViewById(R.id.create_new_order_tv);
        mSaveOrderTextView.setOnClickListener(this);

        mAdditionalInfoEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the last field hides the keyboard and runs the same save path as
                // tapping the save view (onClick, then saveOrderByFarmacist). Returning true
                // consumes the action.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    WindowsUtils.hideSoftKeyboard(NewOrderActivity.this);
                    mSaveOrderTextView.performClick();
                    return true;
                }
                return false;
            }
        });

        mCustomerMobileEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String temp_str = s.toString().trim();

                NLogger.LOG("afterTextChanged", temp_str);

                // A look-up fires only when the trimmed length equals the required length. With 8
                // digits, it fires on typing the 8th one. Deleting a digit and retyping it fires
                // again, and so does any setText that puts in a full-length number, as the scan
                // and setData do.
                if (temp_str.length() == mNumberLengthShouldBe) {
                    loadExistingUserInfo(temp_str);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        mAmountEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String temp_str = s.toString().trim();

                if (temp_str.contains(".")) {
                    // The decimal part includes the dot, so a length above 4 means more than three
                    // fraction digits. For example "12.3456" gives ".3456" (length 5), and the
                    // last character is dropped to leave "12.345".
                    String decimalPart = temp_str.substring(temp_str.indexOf("."));

                    if (decimalPart.length() > 4) {
                        temp_str = temp_str.substring(0, temp_str.length() - 1);
                        // setText re-enters this watcher. A longer fraction is therefore cut one
                        // digit per pass, with a toast each time, until at most three digits
                        // remain. Moving the cursor to the end keeps typing in place.
                        mAmountEditText.setText(temp_str);
                        mAmountEditText.setSelection(mAmountEditText.length());
                        Toasty.warning(NewOrderActivity.this, amount_decimal_validation_txt.isEmpty() ? getString(R.string.amount_decimal_validation_txt) : amount_decimal_validation_txt, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // languageInit runs after mIsEditMode is decided so the right title label is chosen.
        // loadAreaList runs last because, in edit mode, setData needs both the parsed order and
        // the bound views.
        languageInit();
        setNumberLimit();
        loadAreaList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or a missing result leaves the form untouched.
        if (requestCode == INTENT_FOR_SCAN_QR_CODE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // Clearing first means fields the scan does not supply (flat number, additional
                // info, area ID, customer and address IDs) are not kept from a previous entry.
                // Setting the mobile text can start a customer look-up through the watcher.
                clearForm();
                mOrderNumberEditText.setText(data.getStringExtra("orderNumber"));
                mCustomerNameEditText.setText(data.getStringExtra("customerName"));
                mCustomerMobileEditText.setText(data.getStringExtra("customerNumber"));
                mAmountEditText.setText(data.getStringExtra("amount"));
                mAreaEditText.setText(data.getStringExtra("area"));
                mBlockEditText.setText(data.getStringExtra("block"));
                mStreetEditText.setText(data.getStringExtra("street"));
                mJaddaEditText.setText(data.getStringExtra("jaada"));
                mHouseNumberEditText.setText(data.getStringExtra("buildingNo"));

                // The scanned type must equal the lowercased PaymentTypeName, so "cash" matches
                // "Cash". When nothing matches, or payType is absent, mSelectedPaymentId stays
                // zero from clearForm, and the save asks for a payment type.
                String temp_paymentType = data.getStringExtra("payType");
                JSONArray mArray = Manager.getInstance().paymentMethodsListDataJsonArray;
                for (int i = 0; i < mArray.length(); i++) {
                    if (mArray.getJSONObject(i).getString("PaymentTypeName").toLowerCase().equals(temp_paymentType)) {
                        mSelectedPaymentId = mArray.getJSONObject(i).getInt("PaymentTypeID");
                        mSelectPaymentTypeTextView.setText(mArray.getJSONObject(i).getString("PaymentTypeName"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // grantResults can be empty when the request is interrupted. A denial or an empty
            // result does nothing.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent in = new Intent(NewOrderActivity.this, ScannerActivity.class);
                startActivityForResult(in, INTENT_FOR_SCAN_QR_CODE);
            }
        }
    }

    /**
     * Resets every input and the area, payment, customer and address IDs, but leaves mOrderID as
     * it is. It hides the select-address view, restores its text without the address count and
     * re-enables the address fields.
     */
    private void clearForm() {
        mOrderNumberEditText.setText("");
        mCustomerNameEditText.setText("");
        mCustomerMobileEditText.setText("");
        mAmountEditText.setText("");
        mAreaEditText.setText("");
        mBlockEditText.setText("");
        mStreetEditText.setText("");
        mHouseNumberEditText.setText("");
        mFlatNumberEditText.setText("");
        mAdditionalInfoEditText.setText("");
        mSelectedAreaId = 0;
        mSelectedPaymentId = 0;
        mCustomerID = 0;
        mCustomerAddressID = 0;
        mSelectPaymentTypeTextView.setText("");
        mJaddaEditText.setText("");
        mSelectAddressTextView.setVisibility(View.GONE);
        mSelectAddressTextView.setText(select_from_existing_addresses.isEmpty() ? getString(R.string.select_from_existing_addresses) : select_from_existing_addresses);
        enableAddressForm();
    }

    /**
     * Keeps the order, customer and payment fields so the user can type a new address for the same
     * customer. Zeroing mCustomerAddressID makes the save body carry no saved address.
     */
    private void clearAddressForm() {
        mAreaEditText.setText("");
        mBlockEditText.setText("");
        mStreetEditText.setText("");
        mHouseNumberEditText.setText("");
        mFlatNumberEditText.setText("");
        mSelectedAreaId = 0;
        mCustomerAddressID = 0;
        mJaddaEditText.setText("");
        enableAddressForm();
    }

    /**
     * Makes the address fields editable again after they were filled from a saved address or from
     * the order being edited.
     */
    private void enableAddressForm() {
        mAreaEditText.setEnabled(true);
        mBlockEditText.setEnabled(true);
        mStreetEditText.setEnabled(true);
        mHouseNumberEditText.setEnabled(true);
        mFlatNumberEditText.setEnabled(true);
        mJaddaEditText.setEnabled(true);
    }

    /**
     * Posts the language code and the mobile number. On success it stores the response for the
     * select-address handler and takes CustomerID from it. When the response also holds at least
     * one address, it fills the customer name and shows the select-address view with the count.
     */
    private void loadExistingUserInfo(String mobile) {
        JSONObject mObject = new JSONObject();
        try {
            mObject.put("LanguageCode", Manager.getAppLanguage());
            mObject.put("CustomerMobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask transaction = new NWTransactionTask(NewOrderActivity.this, Constants.T_COMMON_POST, "https://orders-api.example/api/order/customerdetails", true, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    try {
                        mCustomerDetailsJsonObject = (JSONObject) nwResultBundle.object;
                        mCustomerID = mCustomerDetailsJsonObject.getInt("CustomerID");
                        // With no addresses, or a null list, the view is hidden but mCustomerID is
                        // still taken from the response.
                        if (!mCustomerDetailsJsonObject.getString("CustomerAddresses").equalsIgnoreCase("null")) {
                            JSONArray mArray = mCustomerDetailsJsonObject.getJSONArray("CustomerAddresses");
                            if (mArray.length() > 0) {
                                mCustomerNameEditText.setText(mCustomerDetailsJsonObject.getString("CustomerName"));
                                // With two addresses, the text becomes the label followed by " (2)
                                // ".
                                mSelectAddressTextView.setText((select_from_existing_addresses.isEmpty() ? getString(R.string.select_from_existing_addresses) : select_from_existing_addresses) + " (" + mArray.length() + ") ");
                                mSelectAddressTextView.setVisibility(View.VISIBLE);
                            } else {
                                mSelectAddressTextView.setVisibility(View.GONE);
                            }
                        } else {
                            mSelectAddressTextView.setVisibility(View.GONE);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The look-up failed: nothing of an earlier look-up is kept.
                    mCustomerID = 0;
                    mCustomerAddressID = 0;
                }
            }
        });

        transaction.execute(mObject);
    }

    /**
     * Returns early when no label master data is cached, which leaves every text empty so the
     * resource fallbacks apply. Otherwise it takes the "Labels" of the first form entry named
     * "MobileNewOrderActivityScreen". Each label object has a "LabelKey" and one entry per
     * language code.
     */
    private void languageInit() {
        NLogger.LOG("languageInit", "isEmpty : " + Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty());
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            return;
        }
        try {
            JSONArray labelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
            String temp_language_code;
            for (int i = 0; i < labelMasterArray.length(); i++) {
                if (labelMasterArray.getJSONObject(i).getString("FormName").equals("MobileNewOrderActivityScreen")) {
                    mThisScreenLanguageArray = labelMasterArray.getJSONObject(i).getJSONArray("Labels");
                    break;
                }
            }
            // Each label is compared against every key. Hints and texts are set directly, while
            // messages are kept in fields for later toasts. A label without an entry for the
            // current language throws, and the catch ends the loop, so later labels keep their
            // fallbacks.
            for (int i = 0; i < mThisScreenLanguageArray.length(); i++) {
                JSONObject mObject = mThisScreenLanguageArray.getJSONObject(i);

                temp_language_code = Manager.getAppLanguage();

                if (!mIsEditMode && mObject.getString("LabelKey").equals("create_new_order")) {
                    ((TextView) findViewById(R.id.title_tv)).setText(mObject.getString(temp_language_code));
                }

                if (mIsEditMode && mObject.getString("LabelKey").equals("edit_order")) {
                    ((TextView) findViewById(R.id.title_tv)).setText(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("customer_name")) {
                    mCustomerNameEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("order_number_label")) {
                    mOrderNumberEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("customer_mobile")) {
                    mCustomerMobileEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("amount")) {
                    mAmountEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("block")) {
                    mBlockEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("select_area")) {
                    mAreaEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("street")) {
                    mStreetEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("house_app_number")) {
                    mHouseNumberEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("flat_number")) {
                    mFlatNumberEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("additional_info")) {
                    mAdditionalInfoEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("jadda")) {
                    mJaddaEditText.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("select_payment_type")) {
                    mSelectPaymentTypeTextView.setHint(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("choose_payment_type")) {
                    choose_payment_type = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("choose_area")) {
                    choose_area = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("choose_address")) {
                    choose_address = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("new_order_save")) {
                    mSaveOrderTextView.setText(mObject.getString(temp_language_code));
                }

                if (mObject.getString("LabelKey").equals("choose_area")) {
                    choose_area = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("amount_decimal_validation_txt")) {
                    amount_decimal_validation_txt = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_customer_name")) {
                    enter_customer_name = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_order_number")) {
                    enter_order_number = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_customer_mobile")) {
                    enter_customer_mobile = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_customer_valid_mobile")) {
                    enter_customer_valid_mobile = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_amount")) {
                    enter_amount = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_valid_amount")) {
                    enter_valid_amount = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("select_payment_type_alert")) {
                    select_payment_type_alert = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("seect_area_alert")) {
                    seect_area_alert = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_block_alert")) {
                    enter_block_alert = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_street_alert")) {
                    enter_street_alert = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_house_appartmet_number_alert")) {
                    enter_house_appartmet_number_alert = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("enter_falt_number_alert")) {
                    enter_falt_number_alert = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("select_from_existing_addresses")) {
                    select_from_existing_addresses = mObject.getString(temp_language_code);
                }

                if (mObject.getString("LabelKey").equals("new_address")) {
                    mNewAddressTextView.setText(mObject.getString(temp_language_code));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * No request is made when both lists are already cached in Manager; in edit mode the form is
     * filled at once. Otherwise the dropdowns are fetched, both lists are stored in Manager for
     * later use, and setData runs after that. A failed request leaves the caches empty and an edit
     * form unfilled.
     */
    private void loadAreaList() {
        if (Manager.getInstance().areaListDataJsonArray.length() > 0 && Manager.getInstance().paymentMethodsListDataJsonArray.length() > 0) {
            if (mIsEditMode) {
                setData();
            }
            return;
        }
        JSONObject mObject = new JSONObject();
        try {
            mObject.put("LanguageCode", Manager.getAppLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask transaction = new NWTransactionTask(NewOrderActivity.this, Constants.T_COMMON_POST, "https://orders-api.example/api/order/dropdowns", false, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    try {
                        // These shared arrays are what the payment dialog, the area dialog, the
                        // scan result and setData read.
                        Manager.getInstance().areaListDataJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Areas");
                        Manager.getInstance().paymentMethodsListDataJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("PaymentTypes");

                        if (mIsEditMode) {
                            setData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        transaction.execute(mObject);
    }

    /**
     * The payment name is found by ID in the cached list, which is why this method runs only after
     * the lists are loaded. Setting the mobile text can start a look-up, and its result then
     * decides mCustomerID; a failed look-up zeroes it and mCustomerAddressID. A missing key throws
     * and stops filling the remaining fields.
     */
    private void setData() {
        try {
            mCustomerID = mOrderDetailsJsonObject.getInt("CustomerID");
            mCustomerAddressID = mOrderDetailsJsonObject.getInt("CustomerAddressID");
            mOrderID = mOrderDetailsJsonObject.getInt("OrderID");

            mSelectedPaymentId = mOrderDetailsJsonObject.getInt("PaymentTypeID");
            JSONArray mArray = Manager.getInstance().paymentMethodsListDataJsonArray;
            for (int i = 0; i < mArray.length(); i++) {
                if (mArray.getJSONObject(i).getInt("PaymentTypeID") == mSelectedPaymentId) {
                    mSelectPaymentTypeTextView.setText(mArray.getJSONObject(i).getString("PaymentTypeName"));
                    break;
                }
            }

            mCustomerMobileEditText.setText(mOrderDetailsJsonObject.getString("CustomerMobile"));
            mOrderNumberEditText.setText(mOrderDetailsJsonObject.getString("OrderNumber"));
            mCustomerNameEditText.setText(mOrderDetailsJsonObject.getString("CustomerName"));
            // Setting the amount passes through the decimal watcher, so a value with more than
            // three fraction digits is shortened.
            mAmountEditText.setText(mOrderDetailsJsonObject.getString("TotalAmount"));
            mAreaEditText.setText(mOrderDetailsJsonObject.getString("Area"));
            mBlockEditText.setText(mOrderDetailsJsonObject.getString("Block"));
            mStreetEditText.setText(mOrderDetailsJsonObject.getString("Street"));
            mHouseNumberEditText.setText(mOrderDetailsJsonObject.getString("HouseApartmentNumber"));
            mFlatNumberEditText.setText(mOrderDetailsJsonObject.getString("FlatNumber"));
            mJaddaEditText.setText(mOrderDetailsJsonObject.getString("Jadda"));
            mAdditionalInfoEditText.setText(mOrderDetailsJsonObject.getString("AdditionalInfo"));

            disableAddressForm();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void disableAddressForm() {
    }

    private void showPaymentTypeList() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(NewOrderActivity.this);
        builderSingle.setTitle(choose_payment_type.isEmpty() ? getString(R.string.choose_payment_type) : choose_payment_type);

        // The dialog item at position which maps to the same index in this array. An entry whose
        // name cannot be read leaves a null label in its slot.
        final JSONArray mArray = Manager.getInstance().paymentMethodsListDataJsonArray;
        String[] paymentTypeNames = new String[mArray.length()];
        for (int i = 0; i < mArray.length(); i++) {
            try {
                paymentTypeNames[i] = mArray.getJSONObject(i).getString("PaymentTypeName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        builderSingle.setItems(paymentTypeNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // The ID and the shown name come from the same array entry, so the save sends
                    // the ID of the name the user sees.
                    mSelectedPaymentId = mArray.getJSONObject(which).getInt("PaymentTypeID");
                    mSelectPaymentTypeTextView.setText(mArray.getJSONObject(which).getString("PaymentTypeName"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builderSingle.create().show();
    }

    /**
     * Each item reads flat, house, street, block and jadda joined by ", ". The saved-address key
     * is "House_ApartmentNumber", while the order details use "HouseApartmentNumber".
     */
    private void showAddressList(final JSONArray mArray) {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(NewOrderActivity.this);
        builderSingle.setTitle(choose_address.isEmpty() ? getString(R.string.choose_address) : choose_address);

        String[] addressLabels = new String[mArray.length()];
        for (int i = 0; i < mArray.length(); i++) {
            try {
                addressLabels[i] = mArray.getJSONObject(i).getString("FlatNumber") + ", " + mArray.getJSONObject(i).getString("House_ApartmentNumber") + ", " + mArray.getJSONObject(i).getString("Street") + ", " + mArray.getJSONObject(i).getString("Block") + ", " + mArray.getJSONObject(i).getString("Jadda");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        builderSingle.setItems(addressLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Picking an address sets both the address ID and the area ID, and copies
                    // every address field into the form.
                    mCustomerAddressID = mArray.getJSONObject(which).getInt("CustomerAddressID");
                    mFlatNumberEditText.setText(mArray.getJSONObject(which).getString("FlatNumber"));
                    mHouseNumberEditText.setText(mArray.getJSONObject(which).getString("House_ApartmentNumber"));
                    mStreetEditText.setText(mArray.getJSONObject(which).getString("Street"));
                    mBlockEditText.setText(mArray.getJSONObject(which).getString("Block"));
                    mJaddaEditText.setText(mArray.getJSONObject(which).getString("Jadda"));
                    mAreaEditText.setText(mArray.getJSONObject(which).getString("Area"));
                    mSelectedAreaId = mArray.getJSONObject(which).getInt("AreaID");
                    disableAddressForm();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builderSingle.create().show();
    }

    private void showAreaList() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(NewOrderActivity.this);
        builderSingle.setTitle(choose_area.isEmpty() ? getString(R.string.choose_area) : choose_area);

        // Choosing an item sets only mSelectedAreaId; the area text field is left as typed.
        final JSONArray mArray = Manager.getInstance().areaListDataJsonArray;
        String[] areaNames = new String[mArray.length()];
        for (int i = 0; i < mArray.length(); i++) {
            try {
                areaNames[i] = mArray.getJSONObject(i).getString("AreaName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        builderSingle.setItems(areaNames, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mSelectedAreaId = mArray.getJSONObject(which).getInt("AreaID");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        builderSingle.create().show();
    }

    @Override
    public void onClick(View view) {
        // The activity itself listens only to the payment and save views; every other view has its
        // own listener.
        switch (view.getId()) {
            case R.id.payment_tv:
                showPaymentTypeList();
                break;
            case R.id.create_new_order_tv:
                saveOrderByFarmacist();
                break;
            default:
                break;
        }
    }

    /**
     * The input filter caps typing at the length the look-up watcher compares against, so both
     * must stay equal. For example "965" gives 8 and "91" gives 10.
     */
    private void setNumberLimit() {
        if (mSelectedCountryCode.equals("91")) {
            mCustomerMobileEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
            mNumberLengthShouldBe = 10;
        } else {
            mCustomerMobileEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
            mNumberLengthShouldBe = 8;
        }
    }

    /**
     * Fields are checked in a fixed order, and only the first failure is shown as a toast. Jadda
     * and additional info are optional.
     */
    private void saveOrderByFarmacist() {
        String order_number = mOrderNumberEditText.getText().toString().trim();
        String name = mCustomerNameEditText.getText().toString().trim();
        String mobile = mCustomerMobileEditText.getText().toString().trim();
        String amount = mAmountEditText.getText().toString().trim();
        String area = mAreaEditText.getText().toString().trim();
        String block = mBlockEditText.getText().toString().trim();
        String street = mStreetEditText.getText().toString().trim();
        String house = mHouseNumberEditText.getText().toString().trim();
        String flat = mFlatNumberEditText.getText().toString().trim();
        String jadda = mJaddaEditText.getText().toString().trim();
        String additional_info = mAdditionalInfoEditText.getText().toString().trim();

        if (order_number.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_order_number.isEmpty() ? getString(R.string.enter_order_number) : enter_order_number, Toast.LENGTH_SHORT).show();
            return;
        }

        if (name.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_customer_name.isEmpty() ? getString(R.string.enter_customer_name) : enter_customer_name, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mobile.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_customer_mobile.isEmpty() ? getString(R.string.enter_customer_mobile) : enter_customer_mobile, Toast.LENGTH_SHORT).show();
            return;
        }

        // Only shorter numbers are rejected here, because the input filter stops longer ones.
        if (mobile.length() < mNumberLengthShouldBe) {
            Toasty.warning(NewOrderActivity.this, enter_customer_valid_mobile.isEmpty() ? getString(R.string.enter_customer_valid_mobile) : enter_customer_valid_mobile, Toast.LENGTH_SHORT).show();
            return;
        }

        if (amount.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_amount.isEmpty() ? getString(R.string.enter_amount) : enter_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-numeric amount such as "." is treated as invalid
        double amount_value;
        try {
            amount_value = Double.parseDouble(amount);
        } catch (NumberFormatException e) {
            amount_value = 0;
        }

        // "0.000" parses to zero and is rejected. "." fails to parse, becomes zero and is rejected
        // the same way.
        if (amount_value <= 0) {
            Toasty.warning(NewOrderActivity.this, enter_valid_amount.isEmpty() ? getString(R.string.enter_valid_amount) : enter_valid_amount, Toast.LENGTH_SHORT).show();
            return;
        }

        // A payment type comes from the dialog, a matched scan, or setData.
        if (mSelectedPaymentId == 0) {
            Toasty.warning(NewOrderActivity.this, select_payment_type_alert.isEmpty() ? getString(R.string.select_payment_type_alert) : select_payment_type_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (area.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, seect_area_alert.isEmpty() ? getString(R.string.seect_area_alert) : seect_area_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (block.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_block_alert.isEmpty() ? getString(R.string.enter_block_alert) : enter_block_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (street.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_street_alert.isEmpty() ? getString(R.string.enter_street_alert) : enter_street_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (house.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_house_appartmet_number_alert.isEmpty() ? getString(R.string.enter_house_appartmet_number_alert) : enter_house_appartmet_number_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (flat.isEmpty()) {
            Toasty.warning(NewOrderActivity.this, enter_falt_number_alert.isEmpty() ? getString(R.string.enter_falt_number_alert) : enter_falt_number_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        // The amount is sent as the trimmed text, such as "12.500", not as the parsed value. Zero
        // IDs mean a new customer, address or order.
        JSONObject mObject = new JSONObject();
        try {
            mObject.put("CustomerID", mCustomerID);
            mObject.put("CustomerAddressID", mCustomerAddressID);
            mObject.put("OrderID", mOrderID);
            mObject.put("OrderNumber", order_number);
            mObject.put("LanguageCode", Manager.getAppLanguage());
            mObject.put("CustomerName", name);
            mObject.put("CustomerMobile", mobile);
            mObject.put("TotalAmount", amount);
            mObject.put("PaymentTypeID", mSelectedPaymentId);
            mObject.put("Area", area);
            mObject.put("Block", block);
            mObject.put("Street", street);
            mObject.put("HouseApartmentNumber", house);
            mObject.put("FlatNumber", flat);
            mObject.put("AdditionalInfo", additional_info);
            mObject.put("Jadda", jadda);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        NWTransactionTask transaction = new NWTransactionTask(NewOrderActivity.this, Constants.T_COMMON_POST, "https://orders-api.example/api/order/save", true, false, Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                // On success the server's message is shown and the form is cleared for the next
                // order. In edit mode the screen then returns RESULT_OK and closes. On failure the
                // form is kept so the user can retry.
                if (nwResultBundle.flag) {
                    Toasty.success(NewOrderActivity.this, nwResultBundle.message, Toast.LENGTH_SHORT).show();
                    clearForm();
                    if (mIsEditMode) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                } else {
                    Toasty.error(NewOrderActivity.this, nwResultBundle.message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        transaction.execute(mObject);
    }
}
