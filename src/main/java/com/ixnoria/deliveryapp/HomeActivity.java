/*
 * Runs the home screen for three roles, chosen in onCreate from the stored role ID: DRIVER,
 * SUPERVISOR and FARMACIST, each with its own toolbar icons and layouts. Every server exchange
 * goes through NWTransactionTask with a JSON body and a Results callback. The listing and report
 * callbacks refill the shared mItemList and the status and branch arrays, then create or refresh a
 * single OrderListingAdapter; the driver callbacks also copy attendance flags into the Manager
 * singleton and redraw the check-in bar. Data for the current role is reloaded in onResume, so
 * returning from any child screen refreshes it. Drivers also receive CustomLocationService
 * broadcasts between onResume and onPause, which feed the branch distance test and route building.
 */
package com.ixnoria.deliveryapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.YAxisValueFormatter;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixnoria.deliveryapp.adapter.OrderListingAdapter;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.data.LocationMetaData;
import com.ixnoria.deliveryapp.interfaces.MessageInterface;
import com.ixnoria.deliveryapp.interfaces.OnClickNotifier;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.NWTransactionTask;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.net.utils.NWUtils;
import com.ixnoria.deliveryapp.services.CustomLocationService;
import com.ixnoria.deliveryapp.utils.DatePickerFragment;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.WindowsUtils;
import com.ixnoria.deliveryapp.utils.location.LocationUtils;
import com.ixnoria.deliveryapp.utils.location.ReverseGeoParser;
import com.ixnoria.deliveryapp.utils.view.CustomDialogNew;

import es.dmoral.toasty.Toasty;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the views registered with setOnClickListener(this) in onCreate,
 * whose ids are handled by the switch in onClick; the filter, logout, drawer and floating button
 * clicks use their own anonymous listeners instead.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Index of the supervisor list tab: showCreatedList sets 0 and showAssignedList sets 1. The
     * floating button, the list date filter, onResume and assignDriverNow all read it to pick
     * which of the two listing endpoints to reload.
     */
    private int mSelectedTab = 0;
    /**
     * Pattern with at least one integer digit and exactly three decimals, e.g. 1.5 formats as
     * "1.500" and 0.25 as "0.250"; the separator follows the default locale's symbols.
     */
    final NumberFormat formatter = new DecimalFormat("#0.000");
    /**
     * Server labels from the MobileHomeScreen table, filled by languageInit; they stay empty when
     * no label cache exists, and being public they can be read from outside this activity.
     */
    public String order_started = "";
    public String order_start_now = "";
    public String picked_up = "";
    public String pickup = "";
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     * INTENT_FOR_NEW_ORDER has the same number, but permission results and activity results arrive
     * through different callbacks.
     */
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1001;
    private ImageView mMenuIconImageView,
            mAccountSettingsImageView,
            mDirectionMapImageView,
            mBranchFilterImageView,
            mFilterImageView,
            mAddNewOrderImageView,
            mCartImageView,
            mNotificationImageView;
    private RelativeLayout mCommonOrderListingRelativeLayout,mSuperVisorReportsLayout;
    private LinearLayout mMenuContainerLinearLayout;
    private FloatingActionButton mFloatingActionButton;
    private TextView mTitleTextView,
            mNameTextView,
            mNumberTextView,
            mEmailTextView,
            mLanguageTextView,
            mLogoutTextView,
            mLoginTextView,
            mEmptyTextView,
            mDateTextView,
            mFilterDateTextView,
            mFilterTimeTextView,
            mTotalDriversValueTextView,
            mTotalDeliveriesValueTextView,
            mTotalDriversLabelTextView,
            mTotalDeliveriesLabelsTextView,
            mTotalDeliveriesByDriverTextView,
            mTotalDeliveriesByBranchTextView,
            mTotalDeliveriesByAreaTextView,
            mTotalCashOrdersTextView,
            mTotalKnetOrdersTextView,
            mCheckInCheckOutTextView,
            mBreakTimeTextView;
    private EditText mSearchEditText;
    private BarChart mTotalDeliveriesByDriverBarChart,
            mTotalDeliveriesByBranchBarChart,
            mTotalDeliveriesByAreaBarChart,
            mTotalCashBarChart,
            mTotalKnetBarChart;
    private RecyclerView mOrderListingRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private OrderListingAdapter mDriverOrderListingAdapter;
    /**
     * Role codes stored in mUserType; onCreate maps stored role ID "5" to DRIVER, "3" to FARMACIST
     * and every other ID to SUPERVISOR.
     */
    private static final int DRIVER = 0,
            SUPERVISOR = 1,
            FARMACIST = 2;
    /**
     * Supervisor screen modes kept in mSupervisorViewMode: REPORT_MODE shows the chart layout,
     * LIST_MODE the order list with search and filter icons; the floating button and the back key
     * switch between them.
     */
    private static final int REPORT_MODE = 0,
            LIST_MODE = 1;
    /**
     * Holds -1 until the role check in onCreate, which always assigns one of the three role
     * constants before onResume or any click handler can read it.
     */
    private int mUserType = -1;
    /**
     * Prefix shown before the stored mobile number in the drawer, giving text of the form "+965-"
     * followed by the number.
     */
    private String mSelectedCountryCode = "965";

    private boolean mIsDashboardScreenDataLoading = false;
    /**
     * Label entries of the MobileHomeScreen form taken from the cached label master data. It stays
     * an empty array when no such form exists, and then every home-screen text keeps its bundled
     * string.
     */
    private JSONArray mThisScreenLanguageArray = new JSONArray();
    /**
     * Built once in onCreate and reused for every drawer menu icon loaded through ImageLoader in
     * viewMenu.
     */
    private DisplayImageOptions mDisplayImageOptions;

    private int mNotificationCount = 0;
    /**
     * Set only after the device registration call succeeds, so saveDeviceData is retried on later
     * network menu loads until one works. The flag lives in this activity instance, so a recreated
     * activity sends the data again.
     */
    private boolean mIsDeviceDataSavedOnce = false;

    /**
     * Request codes for child screens opened with startActivityForResult. onActivityResult does
     * not branch on them; lists are reloaded in onResume when the child returns.
     */
    private static final int INTENT_FOR_NEW_ORDER = 1001;
    private static final int INTENT_FOR_ORDER_DETAILS = 1002;
    /**
     * Drawer prompt shown in place of the user name when nobody is logged in; while empty, the
     * bundled login_create_account_text resource is used.
     */
    private String login_create_account_text = "";
    /**
     * Counts failed label downloads in loadFormLabel; it is reset to 0 on success, so each later
     * call gets a fresh set of retries.
     */
    private int mLoadCount = 0;
    /**
     * Shared order list for whichever role is active. The three loaders clear and refill this same
     * instance and hand it to the adapter, while search and both filter dialogs read it to build
     * filtered lists. Its contents are therefore the last full server result, never the filtered
     * view.
     */
    private List<JSONObject> mItemList = new ArrayList<>();
    /**
     * Status and branch tables from the latest listing response, replaced only when the response
     * contains them. Statuses feed showFilterItems; branches feed showFilterItemsByBranch and the
     * distance test in checkIn and checkOut.
     */
    private JSONArray mStatusesJsonArray = new JSONArray();
    private JSONArray mBranchesJsonArray = new JSONArray();
    private int mTripStatus = 0;

    /**
     * Builds the screen in one pass: it wires all views and listeners, sets today as the default
     * report and list filter date, applies cached labels, and then shows or hides toolbar icons
     * and layouts by role. No server data is requested here; the role-specific loads run in
     * onResume, which follows. It also opens the offline screen when there is no connection.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        // Sets right-to-left or left-to-right on the decor view from Manager's flag before any
        // view is looked up, so every child layout inherits the direction.
        getWindow().getDecorView().setLayoutDirection(
                Manager.getInstance().isRTL() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Keeps the keyboard closed on entry even though the search box is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // Blanks the action bar title; the visible title is the custom mTitleTextView.
        getSupportActionBar().setTitle("");

        // Drawer icons are cached in memory and on disk, EXIF orientation is honoured, and bitmaps
        // decode as ARGB_8888 for full colour with alpha.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();

        mSearchEditText = findViewById(R.id.search_etv);
        mFloatingActionButton = findViewById(R.id.fab);
        mDateTextView = findViewById(R.id.date_tv);
        mDateTextView.setOnClickListener(this);
        mTotalDeliveriesByDriverTextView = findViewById(R.id.total_deliveries_by_driver_label_tv);
        mTotalDeliveriesByBranchTextView = findViewById(R.id.total_deliveries_by_branch_label_tv);
        mTotalDeliveriesByAreaTextView = findViewById(R.id.total_deliveries_by_area_label_tv);
        mTotalCashOrdersTextView = findViewById(R.id.total_cash_order_label_tv);
        mTotalKnetOrdersTextView = findViewById(R.id.total_knet_order_label_tv);
        mTotalDeliveriesByDriverBarChart = findViewById(R.id.bar_chart_TotalDeliveriesByDriver);
        mTotalDeliveriesByBranchBarChart = findViewById(R.id.bar_chart_TotalDeliveriesByBranch);
        mTotalDeliveriesByAreaBarChart = findViewById(R.id.bar_chart_TotalDeliveriesByArea);
        mTotalCashBarChart = findViewById(R.id.bar_chart_total_cash_order);
        mTotalKnetBarChart = findViewById(R.id.bar_chart_total_knet_order);
        mSuperVisorReportsLayout = findViewById(R.id.supervisor_reports_graph_laout);
        mTotalDriversValueTextView = findViewById(R.id.total_drivers_tv);
        mTotalDriversLabelTextView = findViewById(R.id.total_drivers_label_tv);
        mTotalDeliveriesValueTextView = findViewById(R.id.total_deliveries_tv);
        mTotalDeliveriesLabelsTextView = findViewById(R.id.total_deliveries_label_tv);
        mCheckInCheckOutTextView = findViewById(R.id.check_in_status_tv);
        mBreakTimeTextView = findViewById(R.id.break_time_status_tv);
        mCheckInCheckOutTextView.setOnClickListener(this);
        mBreakTimeTextView.setOnClickListener(this);

        mFilterImageView = findViewById(R.id.filter_icon_img);
        // The status and branch filter icons open single-choice dialogs that filter mItemList
        // locally, without a network call.
        mFilterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showFilterItems();
            }
        });
        mBranchFilterImageView = findViewById(R.id.branch_filter_icon_img);
        mBranchFilterImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterItemsByBranch();
            }
        });
        mTitleTextView = findViewById(R.id.title_tv);
        mCommonOrderListingRelativeLayout = findViewById(R.id.common_order_listing_layout);
        mFilterDateTextView = findViewById(R.id.list_filter_date_tv);
        mFilterDateTextView.setOnClickListener(this);
        mFilterTimeTextView = findViewById(R.id.list_filter_time_tv);
        mFilterTimeTextView.setVisibility(View.GONE);

        // Both date defaults use MM/dd/yyyy with an English locale, so digits and field order stay
        // the same whatever the device language. mSelectedDate drives the supervisor report and
        // mSelectedFilterDate the order lists; the time is formatted as 24-hour HH:mm.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        mSelectedDate = simpleDateFormat.format(Calendar.getInstance().getTime());
        mSelectedFilterDate = simpleDateFormat.format(Calendar.getInstance().getTime());
        mSelectedFilterTime = simpleTimeFormat.format(Calendar.getInstance().getTime());

        mDateTextView.setText(mSelectedDate);
        mFilterDateTextView.setText(mSelectedFilterDate);


        mDirectionMapImageView = findViewById(R.id.map_icon_img);
        mDirectionMapImageView.setOnClickListener(this);
        mAddNewOrderImageView = findViewById(R.id.new_order_icon_img);
        mAddNewOrderImageView.setOnClickListener(this);
        mNotificationImageView = findViewById(R.id.notification_icon_img);
        mNotificationImageView.setOnClickListener(this);

        mOrderListingRecyclerView = findViewById(R.id.recycler_view);
        mEmptyTextView = findViewById(R.id.empty_view);
        mLayoutManager = new LinearLayoutManager(this);
        mOrderListingRecyclerView.setLayoutManager(mLayoutManager);

        mLogoutTextView = findViewById(R.id.logout_tv);
        // Local logout: stops the driver location service if it is running, shows the
        // confirmation, wipes stored preferences and restarts at the splash screen, without
        // calling logoutFromServer.
        mLogoutTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CustomLocationService.isInstanceCreated()) {
                    Intent intent = new Intent(HomeActivity.this, CustomLocationService.class);
                    stopService(intent);
                }
                Toasty.success(HomeActivity.this, logout_success.isEmpty() ? getString(R.string.logout_success) : logout_success, Toast.LENGTH_SHORT).show();
                Manager.getInstance().getPreferenceData().clearData();
                Intent intent = new Intent(HomeActivity.this, SplashScreenActivity.class);
                // CLEAR_TOP with NEW_TASK and the EXIT extra hand control to the splash screen,
                // and finish removes this activity so back does not return to the logged-out home
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("EXIT", true);
                startActivity(intent);
                finish();
            }
        });

        mLoginTextView = findViewById(R.id.login_tv);
        mLoginTextView.setOnClickListener(this);
        mNameTextView = findViewById(R.id.name_tv);
        mNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Manager.getInstance().getPreferenceData().isUserLoggedIn()) {
                    return;
                }
            }
        });
        mNumberTextView = findViewById(R.id.number_tv);
        mEmailTextView = findViewById(R.id.email_tv);

        mLanguageTextView = findViewById(R.id.language_tv);
        mLanguageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HomeActivity.this, LanguageSettingsActivity.class);
                intent.putExtra("INTENT_FROM", Constants.INTENT_FROM_HOME_LANGUAGE_SETTING);
                startActivity(intent);
                closeDrawer();
            }
        });
        mAccountSettingsImageView = findViewById(R.id.settings_icon_img);
        mAccountSettingsImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Manager.getInstance().getPreferenceData().isUserLoggedIn()) {
                    return;
                }

            }
        });
        mMenuContainerLinearLayout = findViewById(R.id.section_1_layout);
        mMenuIconImageView = findViewById(R.id.menu_icon_img);
        // Toggles the drawer and, in both directions, refreshes its contents through
        // loadDashboardMenuData, which reuses the cached menu when one exists.
        mMenuIconImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final DrawerLayout drawer = findViewById(R.id.drawer_layout);
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawer(GravityCompat.START);
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
                loadDashboardMenuData();
            }
        });
        // The toggle ties the drawer to the toolbar's navigation icon; syncState draws that icon
        // in the correct open or closed state from the start.
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Stretches the navigation drawer to the full screen width in pixels, so when open it
        // covers the whole screen instead of the default partial width.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams) navigationView.getLayoutParams();
        params.width = metrics.widthPixels;
        navigationView.setLayoutParams(params);

        findViewById(R.id.close_icon_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDrawer();
            }
        });
        if (Manager.getInstance().getPreferenceData().isUserLoggedIn()) {
            Manager.getInstance().getPreferenceData().getSelectedLocationCacheData().isEmpty();
        }
        // Cached labels are applied before the role checks, so text chosen later in this method
        // and in click handlers can use them.
        languageInit();

        // With no connection the offline screen is opened on top, while this activity still
        // completes its setup underneath.
        if (!NWUtils.isConnected(this)) {
            Intent intent = new Intent(HomeActivity.this, InternetIssueActivity.class);
            startActivity(intent);
        }

        mTitleTextView.setText(getString(R.string.orders_title));

        // Role ID "5" gets the driver layout: the order list, notification and map icons show,
        // while add-order, both filters, the floating button, reports, the list header and the
        // tabs are hidden.
        if (Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
            mUserType = DRIVER;
            mAddNewOrderImageView.setVisibility(View.GONE);
            mCommonOrderListingRelativeLayout.setVisibility(View.VISIBLE);
            mAddNewOrderImageView.setVisibility(View.GONE);
            mNotificationImageView.setVisibility(View.VISIBLE);
            mFilterImageView.setVisibility(View.GONE);
            mBranchFilterImageView.setVisibility(View.GONE);
            mDirectionMapImageView.setVisibility(View.VISIBLE);
            mFloatingActionButton.setVisibility(View.GONE);
            mSuperVisorReportsLayout.setVisibility(View.GONE);
            findViewById(R.id.listing_header_layout).setVisibility(View.GONE);
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            findViewById(R.id.sep_1_10_12).setVisibility(View.GONE);

        } else if (Manager.getInstance().getPreferenceData().getRoleID().equals("3")) {
            // Role ID "3" gets the add-order icon and the list header but no map, notification,
            // floating button, reports or tabs; the filter icons and list layout keep the state
            // the layout file gives them.
            mUserType = FARMACIST;
            mAddNewOrderImageView.setVisibility(View.VISIBLE);
            mAddNewOrderImageView.setVisibility(View.VISIBLE);
            mNotificationImageView.setVisibility(View.GONE);
            mDirectionMapImageView.setVisibility(View.GONE);
            mFloatingActionButton.setVisibility(View.GONE);
            mSuperVisorReportsLayout.setVisibility(View.GONE);
            findViewById(R.id.listing_header_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_layout).setVisibility(View.GONE);
            findViewById(R.id.sep_1_10_12).setVisibility(View.GONE);
        } else {
            // Every other role is treated as supervisor: the floating button, header and tab bar
            // appear, and search and filters start hidden because the screen starts in
            // REPORT_MODE.
            mUserType = SUPERVISOR;
            mAddNewOrderImageView.setVisibility(View.GONE);
            mCommonOrderListingRelativeLayout.setVisibility(View.VISIBLE);
            mAddNewOrderImageView.setVisibility(View.GONE);
            mNotificationImageView.setVisibility(View.GONE);
            mDirectionMapImageView.setVisibility(View.GONE);
            mFloatingActionButton.setVisibility(View.VISIBLE);
            mFilterImageView.setVisibility(View.GONE);
            mBranchFilterImageView.setVisibility(View.GONE);
            mSearchEditText.setVisibility(View.GONE);
            findViewById(R.id.listing_header_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.sep_1_10_12).setVisibility(View.VISIBLE);
        }
        // Switches the supervisor between modes. Clearing mItemList first means the next list load
        // passes true as its first flag (mItemList.isEmpty()), and search and filters cannot act
        // on rows from the previous mode. Going to list mode reloads the current tab; going to
        // report mode reloads the charts for mSelectedDate.
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mItemList.clear();
                if (mSupervisorViewMode == REPORT_MODE) {
                    mSupervisorViewMode = LIST_MODE;
                    // The button's icon is swapped so it reflects the mode just entered.
                    mFloatingActionButton.setImageResource(R.drawable.ic_insert_chart_black_24dp);
                    mSearchEditText.setVisibility(View.VISIBLE);
                    mFilterImageView.setVisibility(View.VISIBLE);
                    mBranchFilterImageView.setVisibility(View.VISIBLE);
                    mDirectionMapImageView.setVisibility(View.VISIBLE);
                    if (mSelectedTab == 0) {
                        loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistforassign");
                    } else {
                        loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistassigned");
                    }

                } else {
                    mSupervisorViewMode = REPORT_MODE;
                    mFloatingActionButton.setImageResource(R.drawable.ic_view_list_black_24dp);
                    mSearchEditText.setVisibility(View.GONE);
                    mFilterImageView.setVisibility(View.GONE);
                    mBranchFilterImageView.setVisibility(View.GONE);
                    mDirectionMapImageView.setVisibility(View.GONE);
                    loadSupervisorReportDetails();
                }
            }
        });


        // Filters the current list on every text change, without a network call.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                final String value = s.toString();
                // An empty search box restores the full mItemList in the adapter.
                if (value.isEmpty()) {
                    if (mDriverOrderListingAdapter != null) {
                        mDriverOrderListingAdapter.refresh(mItemList);
                    }
                } else {
                    List<JSONObject> tempList = new ArrayList<>();
                    for (int index = 0; index < mItemList.size(); ++index) {
                        // Matching is a case-sensitive substring test on each order's whole JSON
                        // text, so keys as well as values can match; e.g. typing "12" keeps any
                        // order whose serialized text contains those two digits in any field.
                        if (mItemList.get(index).toString().contains(value)) {
                            tempList.add(mItemList.get(index));
                        }
                    }
                    // Shows the empty label when nothing matches and hides it otherwise.
                    if (tempList.isEmpty()) {
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                    if (mDriverOrderListingAdapter != null) {
                        mDriverOrderListingAdapter.refresh(tempList);
                    }
                }
            }
        });
    }

    private void manageFirebaseDate(DataSnapshot dataSnapshot) {
        NLogger.LOG("TAG","manageFirebaseDate");
        LocationMetaData locationMetaData = dataSnapshot.getValue(LocationMetaData.class);
    }

    /**
     * Stops the location service when this screen is destroyed unless Manager's
     * mIsAlreadyOrderStarted is set; in that case the service keeps running after the screen is
     * gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!Manager.getInstance().mIsAlreadyOrderStarted && CustomLocationService.isInstanceCreated()) {
            Intent intent = new Intent(HomeActivity.this, CustomLocationService.class);
            stopService(intent);
        }
    }

    /**
     * Requests fine location only when neither fine nor coarse is granted, then starts the
     * driver's location service without waiting for the answer; isInstanceCreated skips
     * startService when the service already runs. It is called from the driver list callback, so
     * it runs after every successful driver reload.
     */
    private void startLocationUpdate() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
        }
        if (mUserType == DRIVER) {
            if (!CustomLocationService.isInstanceCreated()) {
                Intent intent = new Intent(HomeActivity.this, CustomLocationService.class);
                startService(intent);
            }
        }
    }

    /**
     * Handles only the fine-location request code. When the first result is granted and the user
     * is a driver, it starts the location service if it is not already running; an empty
     * grantResults array, which Android delivers when the request is interrupted, counts as a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (mUserType == DRIVER) {
                        if (!CustomLocationService.isInstanceCreated()) {
                            Intent intent = new Intent(HomeActivity.this, CustomLocationService.class);
                            startService(intent);
                        }
                    }

                }
                return;
            }

        }
    }
    /**
     * Redraws the driver attendance bar from Manager's flags: the first button offers check-out
     * after check-in and check-in otherwise, and the second offers ending a break once one has
     * started and starting one otherwise, each preferring server labels. The whole bar is hidden
     * only when check-in and check-out are both done.
     */
    private void checkInUtility() {
        if (Manager.getInstance().mIsCheckInDone) {
            mCheckInCheckOutTextView.setText(check_out_now.isEmpty() ? getString(R.string.check_out_now) : check_out_now);
        } else {
            mCheckInCheckOutTextView.setText(check_in_now.isEmpty() ? getString(R.string.check_in_now) : check_in_now);
        }
        if (Manager.getInstance().mIsBreakStartDone) {
            mBreakTimeTextView.setText(end_break.isEmpty() ? getString(R.string.end_break) : end_break);
        } else {
            mBreakTimeTextView.setText(start_break.isEmpty() ? getString(R.string.start_break) : start_break);
        }
        if (Manager.getInstance().mIsCheckInDone && Manager.getInstance().mIsCheckOutDone) {
            findViewById(R.id.check_in_layout).setVisibility(View.GONE);
        } else {
            findViewById(R.id.check_in_layout).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the driver in once the confirmation dialog is answered Yes. The attendance ID from
     * the reply is kept in Manager for later break requests, and a successful reply reloads the
     * driver list, which also refreshes the bar from server flags.
     */
    private void checkIn() {
        JSONObject requestDataParams = new JSONObject();
        WindowsUtils.hideSoftKeyboard(this);
        boolean isLocationSuitable = false;
        try {
            // Check-in is only allowed within 500 m of a branch
            for (int index = 0; index < mBranchesJsonArray.length(); ++index) {
                // Distance from the last location broadcast, which is 0,0 before the first one
                // arrives, to a branch's "Lattitude" and "Longitude" values.
                double distanceInMeter = LocationUtils.distanceBetweenInMetres(mLastKnownLatitude, mLastKnownLongitude, mBranchesJsonArray.getJSONObject(index).getDouble("Lattitude"), mBranchesJsonArray.getJSONObject(index).getDouble("Longitude"));
                NLogger.LOG("distanceInMeter",distanceInMeter+"");
                // The flag is overwritten for each branch and the loop stops at the first branch
                // in range, so the result means any branch is near; e.g. branches 800 m, 300 m and
                // 2 km away stop the loop at the second with true.
                if (distanceInMeter <= 500d) {
                    isLocationSuitable = true;
                } else {
                    isLocationSuitable = false;
                }
                if (isLocationSuitable) {
                    break;
                }
            }
            // With no branches loaded the loop never runs, the flag stays false and the driver
            // sees the stay-near-a-branch error.
            if (!isLocationSuitable) {
                Toasty.error(this, please_be_avaialble_near_to_branch_alert_text.isEmpty() ? getString(R.string.please_be_avaialble_near_to_branch_alert_text) : please_be_avaialble_near_to_branch_alert_text, Toast.LENGTH_LONG).show();
                return;
            }

            // Non-driver roles return silently after passing the distance test.
            if (!Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
                return;
            }
            // The time goes out as 24-hour HH:mm with English digits, e.g. 14:05, along with the
            // app language and device type.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("CheckInTime", simpleDateFormat.format(Calendar.getInstance().getTime()));
            requestDataParams.put("DeviceType","Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/driver/checkin", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    Toasty.success(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    try {
                        // A reply without DriverAttendanceID throws here, so the flag, list reload
                        // and bar update are all skipped although the success toast has already
                        // shown.
                        Manager.getInstance().mDriverAttendanceID = ((JSONObject) nwResultBundle.object).getInt("DriverAttendanceID");
                        Manager.getInstance().mIsCheckInDone = true;
                        loadDriverOrderListing();
                        checkInUtility();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toasty.error(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Works like checkIn for check-out, with the same branch distance test and role guard. On
     * success it also marks check-out done, sets the stored covered distance to 0 and stops the
     * location service if it is running.
     */
    private void checkOut() {
        JSONObject requestDataParams = new JSONObject();
        WindowsUtils.hideSoftKeyboard(this);
        boolean isLocationSuitable = false;
        try {
            // Check-out is only allowed within 500 m of a branch
            for (int index = 0; index < mBranchesJsonArray.length(); ++index) {
                double distanceInMeter = LocationUtils.distanceBetweenInMetres(mLastKnownLatitude, mLastKnownLongitude, mBranchesJsonArray.getJSONObject(index).getDouble("Lattitude"), mBranchesJsonArray.getJSONObject(index).getDouble("Longitude"));
                NLogger.LOG("distanceInMeter",distanceInMeter+"");
                if (distanceInMeter <= 500d) {
                    isLocationSuitable = true;
                } else {
                    isLocationSuitable = false;
                }
                if (isLocationSuitable) {
                    break;
                }
            }
            if (!isLocationSuitable) {
                Toasty.error(this, please_be_avaialble_near_to_branch_alert_text.isEmpty() ? getString(R.string.please_be_avaialble_near_to_branch_alert_text) : please_be_avaialble_near_to_branch_alert_text, Toast.LENGTH_LONG).show();
                return;
            }

            if (!Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
                return;
            }
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("CheckOutTime", simpleDateFormat.format(Calendar.getInstance().getTime()));
            requestDataParams.put("DeviceType", "Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/driver/checkout", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    Toasty.success(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    try {
                        Manager.getInstance().mDriverAttendanceID = ((JSONObject) nwResultBundle.object).getInt("DriverAttendanceID");
                        Manager.getInstance().mIsCheckOutDone = true;
                        loadDriverOrderListing();
                        checkInUtility();
                        Manager.getInstance().getPreferenceData().setDriverCoveredDistance(0f);
                        if (CustomLocationService.isInstanceCreated()) {
                            Intent intent = new Intent(HomeActivity.this, CustomLocationService.class);
                            stopService(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toasty.error(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Starts a break for the current attendance. Unlike check-in there is no distance test, and
     * the role guard runs before any JSON is built. The DriverAttendanceBreakID from the reply is
     * stored so breakEnd and the driver list request can refer to this break.
     */
    private void breakStart() {
        WindowsUtils.hideSoftKeyboard(this);
        JSONObject requestDataParams = new JSONObject();
        if (!Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
            return;
        }
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            // Sends the attendance ID set by the last check-in reply or driver list load.
            requestDataParams.put("DriverAttendanceID", Manager.getInstance().mDriverAttendanceID);
            requestDataParams.put("StartTime", simpleDateFormat.format(Calendar.getInstance().getTime()));
            requestDataParams.put("DeviceType", "Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask mNWTransactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/driver/breakstart", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    Toasty.success(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    try {
                        Manager.getInstance().mDriverAttendanceBreakID = ((JSONObject) nwResultBundle.object).getInt("DriverAttendanceBreakID");
                        Manager.getInstance().mIsBreakStartDone = true;
                        loadDriverOrderListing();
                        checkInUtility();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toasty.error(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        mNWTransactionTask.execute(requestDataParams);
    }

    /**
     * Ends the break named by Manager's mDriverAttendanceBreakID, with the same role guard and
     * request shape as breakStart.
     */
    private void breakEnd() {
        WindowsUtils.hideSoftKeyboard(this);
        JSONObject requestDataParams = new JSONObject();
        if (!Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
            return;
        }
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("DriverAttendanceBreakID", Manager.getInstance().mDriverAttendanceBreakID);
            requestDataParams.put("EndTime", simpleDateFormat.format(Calendar.getInstance().getTime()));
            requestDataParams.put("DeviceType", "Android");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask mNWTransactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/driver/breakend", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    // Locally only the break ID is zeroed and mIsBreakEndDone set;
                    // mIsBreakStartDone is left true, so the bar shows the new state only once the
                    // driver list reload started here returns and reads the flags from the server.
                    Manager.getInstance().mDriverAttendanceBreakID = 0;
                    Manager.getInstance().mIsBreakEndDone = true;
                    loadDriverOrderListing();
                    checkInUtility();
                    Toasty.success(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                } else {
                    Toasty.error(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        mNWTransactionTask.execute(requestDataParams);
    }

    /**
     * Server-side logout: posts the app language and, only on a successful reply, wipes
     * preferences and restarts at the splash screen like the local logout. On failure the server
     * message is shown and the user stays logged in.
     */
    private void logoutFromServer() {
        JSONObject requestDataParams = new JSONObject();

        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/user/logout", true, false,
                getString(R.string.please_wait), new Results() {
            @Override
            public void onResult(NWResultBundle result) {
                if (result.flag) {
                    Manager.getInstance().getPreferenceData().clearData();
                    Intent intent = new Intent(HomeActivity.this, SplashScreenActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("EXIT", true);
                    startActivity(intent);
                    finish();
                } else {
                    Toasty.error(HomeActivity.this, result.message, Toast.LENGTH_SHORT).show();
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    private void bellIconVisibilityUtils(int logCount) {
        mNotificationCount = logCount;
    }

    /**
     * Parses the cached label master JSON, an array of forms, each with a FormName and a Labels
     * array whose entries hold a LabelKey plus one text per language code. MobileCommonScreen
     * entries go into Manager fields shared with other screens; MobileHomeScreen entries go into
     * this activity's fields or straight into views. Any JSONException, e.g. a label lacking the
     * current language code, stops the parse there and leaves later labels empty, so their bundled
     * strings apply.
     */
    private void languageInit() {
        // With no cached labels every field stays empty and each use falls back to its string
        // resource.
        if (Manager.getInstance().getPreferenceData().getLabelMasterData().isEmpty()) {
            return;
        }
        try {

            JSONArray labelMasterArray = new JSONArray(Manager.getInstance().getPreferenceData().getLabelMasterData());
            JSONArray commonScreenLanguageArray = new JSONArray();
            // Only the first form named MobileCommonScreen is used; if none exists, the empty
            // array makes the next loop do nothing.
            for (int index = 0; index < labelMasterArray.length(); ++index) {
                if (labelMasterArray.getJSONObject(index).getString("FormName").equals("MobileCommonScreen")) {
                    commonScreenLanguageArray = labelMasterArray.getJSONObject(index).getJSONArray("Labels");
                    break;
                }
            }
            for (int index = 0; index < commonScreenLanguageArray.length(); ++index) {
                JSONObject itemObject = commonScreenLanguageArray.getJSONObject(index);
                String currentLanguage = Manager.getAppLanguage();
                // The key checks are separate ifs, not a chain, so each entry is compared against
                // every key in turn.
                if (itemObject.getString("LabelKey").equals("done")) {
                    Manager.getInstance().done = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("yes")) {
                    Manager.getInstance().yes = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("no")) {
                    Manager.getInstance().no = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("please_wait")) {
                    Manager.getInstance().please_wait = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("back")) {
                    Manager.getInstance().back = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("ok")) {
                    Manager.getInstance().ok = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("cancel")) {
                    Manager.getInstance().cancel = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("save")) {
                    Manager.getInstance().save = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("work_in_progress")) {
                    Manager.getInstance().work_in_progress = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("navigation_drawer_open")) {
                    Manager.getInstance().navigation_drawer_open = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("navigation_drawer_close")) {
                    Manager.getInstance().navigation_drawer_close = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("no_nw_connection")) {
                    Manager.getInstance().no_nw_connection = itemObject.getString(currentLanguage);
                }
                // logout and login also update the drawer texts at once, since onCreate has
                // already looked those views up before calling this.
                if (itemObject.getString("LabelKey").equals("logout")) {
                    Manager.getInstance().logout = itemObject.getString(currentLanguage);
                    mLogoutTextView.setText(Manager.getInstance().logout);
                }
                if (itemObject.getString("LabelKey").equals("login")) {
                    Manager.getInstance().login = itemObject.getString(currentLanguage);
                    mLoginTextView.setText(Manager.getInstance().login);
                }
                if (itemObject.getString("LabelKey").equals("setup")) {
                    Manager.getInstance().setup = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("Knet")) {
                    Manager.getInstance().Knet = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("payment_in_progress")) {
                    Manager.getInstance().payment_in_progress = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("try_again")) {
                    Manager.getInstance().try_again = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("transaction_cancel")) {
                    Manager.getInstance().transaction_cancel = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("card_name")) {
                    Manager.getInstance().card_name = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("transaction_failed")) {
                    Manager.getInstance().transaction_failed = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("order_no")) {
                    Manager.getInstance().order_no = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("ops")) {
                    Manager.getInstance().ops = itemObject.getString(currentLanguage);
                }
            }

            // Same first-match lookup for the home-screen form, kept in a field instead of a
            // local.
            for (int index = 0; index < labelMasterArray.length(); ++index) {
                if (labelMasterArray.getJSONObject(index).getString("FormName").equals("MobileHomeScreen")) {
                    mThisScreenLanguageArray = labelMasterArray.getJSONObject(index).getJSONArray("Labels");
                    break;
                }
            }
            NLogger.LOG("HomeActivity", "mThisScreenLanguageArray : " + mThisScreenLanguageArray.toString());
            for (int index = 0; index < mThisScreenLanguageArray.length(); ++index) {
                JSONObject itemObject = mThisScreenLanguageArray.getJSONObject(index);
                String currentLanguage = Manager.getAppLanguage();
                if (itemObject.getString("LabelKey").equals("orders_title")) {
                    mTitleTextView.setText(itemObject.getString(currentLanguage));
                }
                if (itemObject.getString("LabelKey").equals("login_create_account_text")) {
                    login_create_account_text = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("check_out_now")) {
                    check_out_now = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("check_in_now")) {
                    check_in_now = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("end_break")) {
                    end_break = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("start_break")) {
                    start_break = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("all")) {
                    all = itemObject.getString(currentLanguage);
                }

                if (itemObject.getString("LabelKey").equals("choose_filter")) {
                    choose_filter = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("notify")) {
                    notify = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("plz_check_in_first")) {
                    plz_check_in_first = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("plz_end_your_break_first")) {
                    plz_end_your_break_first = itemObject.getString(currentLanguage);
                }

                if (itemObject.getString("LabelKey").equals("login_create_account_text")) {
                    login_create_account_text = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("no_order_found")) {
                    no_order_found = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("logout_success")) {
                    logout_success = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("order_number")) {
                    order_number = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("location_not_ready")) {
                    location_not_ready = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("went_worng")) {
                    went_worng = itemObject.getString(currentLanguage);
                }
                // Report captions go straight into their TextViews, looked up by id each time they
                // match.
                if (itemObject.getString("LabelKey").equals("total_drivers")) {
                    TextView textView = findViewById(R.id.total_drivers_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }
                if (itemObject.getString("LabelKey").equals("total_deliveries")) {
                    TextView textView = findViewById(R.id.total_deliveries_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }
                if (itemObject.getString("LabelKey").equals("total_deliveries_by_driver")) {
                    TextView textView = findViewById(R.id.total_deliveries_by_driver_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }
                if (itemObject.getString("LabelKey").equals("total_deliveries_by_branch")) {
                    TextView textView = findViewById(R.id.total_deliveries_by_branch_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }

                if (itemObject.getString("LabelKey").equals("total_deliveries_by_area")) {
                    TextView textView = findViewById(R.id.total_deliveries_by_area_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }
                if (itemObject.getString("LabelKey").equals("total_cash_orders")) {
                    TextView textView = findViewById(R.id.total_cash_order_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }
                // The key is read as "total_kent_orders" and its text goes to the Knet order
                // caption.
                if (itemObject.getString("LabelKey").equals("total_kent_orders")) {
                    TextView textView = findViewById(R.id.total_knet_order_label_tv);
                    textView.setText(itemObject.getString(currentLanguage));
                }
                if (itemObject.getString("LabelKey").equals("order_start_now")) {
                    order_start_now = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("order_started")) {
                    order_started = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("check_out_alert_text")) {
                    check_out_alert_text = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("check_in_alert_text")) {
                    check_in_alert_text = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("break_end_alert_text")) {
                    break_end_alert_text = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("break_start_alert_text")) {
                    break_start_alert_text = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("pickup")) {
                    pickup = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("picked_up")) {
                    picked_up = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("cash_orders")) {
                    cash_orders = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("knet_orders")) {
                    knet_orders = itemObject.getString(currentLanguage);
                }
                if (itemObject.getString("LabelKey").equals("please_be_avaialble_near_to_branch_alert_text")) {
                    please_be_avaialble_near_to_branch_alert_text = itemObject.getString(currentLanguage);
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads form labels with the sync-labels task type. On success it re-applies labels from
     * the cache and reloads the drawer menu; on failure it calls itself again while mLoadCount is
     * below 2, so there are at most three attempts: the first, then retries as mLoadCount goes 0
     * to 1 and 1 to 2.
     */
    private void loadFormLabel() {

        JSONObject jsonObject = new JSONObject();
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_SYNC_LABELS, "https://orders-api.example/api/FormLabels", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {

                if (nwResultBundle.flag) {
                    mLoadCount = 0;

                    languageInit();
                    loadDashboardMenuData();
                } else {
                    // Retry up to two more times
                    if (mLoadCount < 2) {
                        ++mLoadCount;
                        loadFormLabel();
                    }
                }

            }
        });
        transactionTask.execute(jsonObject);
    }


    /**
     * Dispatches clicks for the views registered with this: the two attendance buttons, both date
     * pickers, login, and the map, new-order and notification icons.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.break_time_status_tv: {
                // Breaks need a check-in first; after that the same button confirms either ending
                // or starting a break depending on mIsBreakStartDone, and only a Yes answer sends
                // the request.
                if (Manager.getInstance().mIsCheckInDone) {
                    if (Manager.getInstance().mIsBreakStartDone) {
                        new CustomDialogNew(HomeActivity.this, "",
                                break_end_alert_text.isEmpty() ? getString(R.string.break_end_alert_text) : break_end_alert_text,
                                Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                                Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no,
                                new OnClickNotifier() {
                                    @Override
                                    public void onClickOk(boolean isYesClicked) {
                                        if (isYesClicked) {
                                            breakEnd();
                                        }
                                    }
                                }).show();
                    } else {
                        new CustomDialogNew(HomeActivity.this, "",
                                break_start_alert_text.isEmpty() ? getString(R.string.break_start_alert_text) : break_start_alert_text,
                                Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                                Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no,
                                new OnClickNotifier() {
                                    @Override
                                    public void onClickOk(boolean isYesClicked) {
                                        if (isYesClicked) {
                                            breakStart();
                                        }
                                    }
                                }).show();
                    }

                } else {
                    Toasty.warning(HomeActivity.this, plz_check_in_first.isEmpty() ? getString(R.string.plz_check_in_first) : plz_check_in_first, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.check_in_status_tv: {

                // Check-out is offered only while checked in and not yet checked out, and is
                // blocked during a break. Every other state, including both flags true, falls
                // through to the check-in confirmation.
                if (Manager.getInstance().mIsCheckInDone && !Manager.getInstance().mIsCheckOutDone) {
                    if (Manager.getInstance().mIsBreakStartDone) {
                        Toasty.warning(HomeActivity.this, plz_end_your_break_first.isEmpty() ? getString(R.string.plz_end_your_break_first) : plz_end_your_break_first, Toast.LENGTH_LONG).show();
                    } else {
                        new CustomDialogNew(HomeActivity.this, "",
                                check_out_alert_text.isEmpty() ? getString(R.string.check_out_alert_text) : check_out_alert_text,
                                Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                                Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no,
                                new OnClickNotifier() {
                                    @Override
                                    public void onClickOk(boolean isYesClicked) {
                                        if (isYesClicked) {
                                            checkOut();
                                        }
                                    }
                                }).show();
                    }

                } else {
                    new CustomDialogNew(HomeActivity.this, "",
                            check_in_alert_text.isEmpty() ? getString(R.string.check_in_alert_text) : check_in_alert_text,
                            Manager.getInstance().yes.isEmpty() ? getString(R.string.yes) : Manager.getInstance().yes,
                            Manager.getInstance().no.isEmpty() ? getString(R.string.no) : Manager.getInstance().no,
                            new OnClickNotifier() {
                                @Override
                                public void onClickOk(boolean isYesClicked) {
                                    if (isYesClicked) {
                                        checkIn();
                                    }
                                }
                            }).show();
                }

                break;
            }
            case R.id.date_tv: {
                // Report date picker: a non-empty result replaces mSelectedDate and reloads the
                // charts at once; a null or empty result changes nothing.
                DatePickerFragment
                        .newInstance(new MessageInterface() {
                            @Override
                            public void sendMessage(String message) {
                                if (message != null && !message.isEmpty()) {
                                    mSelectedDate = message;
                                    mDateTextView.setText(mSelectedDate);
                                    loadSupervisorReportDetails();
                                }
                            }

                            @Override
                            public void sendError(String message) {

                            }
                        })
                        .show(getSupportFragmentManager(), "datePicker");
                break;
            }
            // List date filter: supervisors reload the current tab and FARMACIST users their list
            // with the new date, while drivers only see the new text because their request sends
            // no date.
            case R.id.list_filter_date_tv: {
                DatePickerFragment
                        .newInstance(new MessageInterface() {
                            @Override
                            public void sendMessage(String message) {
                                if (message != null && !message.isEmpty()) {
                                    mSelectedFilterDate = message;
                                    mFilterDateTextView.setText(mSelectedFilterDate);
                                    if (mUserType == SUPERVISOR) {
                                        if (mSelectedTab == 0) {
                                            loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistforassign");
                                        } else {
                                            loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistassigned");
                                        }

                                    } else if (mUserType == FARMACIST) {
                                        loadFarmacistOrderListing();
                                    }
                                }
                            }

                            @Override
                            public void sendError(String message) {

                            }
                        })
                        .show(getSupportFragmentManager(), "FilterDatePicker");
                break;
            }
            // Opens login only when logged out, then closes the drawer either way.
            case R.id.login_tv: {
                if (!Manager.getInstance().getPreferenceData().isUserLoggedIn()) {
                    loginIntent();
                }

                closeDrawer();
                break;
            }
            // The same icon does two things: drivers get a route through their order addresses,
            // supervisors a map of the drivers gathered by the last supervisor listing. For
            // FARMACIST users onCreate hides the icon.
            case R.id.map_icon_img: {
                NLogger.LOG("map_icon_img","Clicked!");
                if (mUserType == DRIVER) {
                    showMeTheShortestPath();
                } else if (mUserType == SUPERVISOR) {
                    intentForAllDriverTrack();
                }
                break;
            }
            // Opened for a result with INTENT_FOR_NEW_ORDER; the list is refreshed by onResume
            // when that screen returns.
            case R.id.new_order_icon_img: {
                Intent intent = new Intent(HomeActivity.this, NewOrderActivity.class);
                startActivityForResult(intent, INTENT_FOR_NEW_ORDER);
                break;
            }
            case R.id.notification_icon_img: {
                Intent intent = new Intent(HomeActivity.this, NotificationListingActivity.class);
                startActivity(intent);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Starts an order for the driver: it refuses with a warning before check-in, then posts the
     * order's ID and the start time. Success reloads the driver list, so the order's new state and
     * Manager's started flag come back from the server.
     */
    public void startOrderByDriver(JSONObject orderJSONObject) {
        if (!Manager.getInstance().mIsCheckInDone) {
            Toasty.warning(HomeActivity.this, plz_check_in_first.isEmpty() ? getString(R.string.plz_check_in_first) : plz_check_in_first, Toast.LENGTH_LONG).show();
            return;
        }
        JSONObject requestDataParams = new JSONObject();
        // Non-driver roles return without a message.
        if (!Manager.getInstance().getPreferenceData().getRoleID().equals("5")) {
            return;
        }
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("StartTime", simpleDateFormat.format(Calendar.getInstance().getTime()));
            // OrderID comes from the order's "ID" field; if that is missing the exception is
            // logged and the request goes out without it.
            requestDataParams.put("OrderID", orderJSONObject.getInt("ID"));
            requestDataParams.put("DeviceType", "Android");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask mNWTransactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/driver/startorder", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                // The attendance bar is redrawn here and again when the list reload returns.
                if (nwResultBundle.flag) {
                    loadDriverOrderListing();

                    checkInUtility();
                    Toasty.success(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                } else {
                    Toasty.error(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        mNWTransactionTask.execute(requestDataParams);
    }

    private void loginIntent() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, Constants.INTENT_FOR_LOGIN);
    }

    /**
     * Fills the drawer from the cached dashboard menu JSON and stored user data: name, number, the
     * current language's display name, login and logout visibility, then one row per entry of
     * Menus. It reads only preferences, never a response object, so callers need the cache filled
     * first. Empty or invalid cached JSON throws at the first parse and leaves the drawer
     * unchanged.
     */
    private void viewMenu() {
        try {

            JSONObject dashboardMenuDataJsonObject = new JSONObject(Manager.getInstance().getPreferenceData().getDashboardMenuCacheData());
            NLogger.LOG("viewMenu", dashboardMenuDataJsonObject.toString());
            String userName = Manager.getInstance().getPreferenceData().getUserName();
            mNameTextView.setText(userName);
            // E.g. a stored mobile of 12345678 gives "+965-12345678".
            mNumberTextView.setText("+" + mSelectedCountryCode + "-" + Manager.getInstance().getPreferenceData().getUserMobile());
            if (!Manager.getInstance().getPreferenceData().getLanguageMasterData().isEmpty()) {
                JSONObject languageMasterJsonObject = new JSONObject(Manager.getInstance().getPreferenceData().getLanguageMasterData());
                if (languageMasterJsonObject.has("Languages")) {
                    JSONArray languageArray = languageMasterJsonObject.getJSONArray("Languages");
                    for (int index = 0; index < languageArray.length(); ++index) {
                        JSONObject languageJSONObject = languageArray.getJSONObject(index);
                        // The shown name is the Name of the first language whose Code matches the
                        // app language, ignoring case; with no match the text stays as it was.
                        if (languageJSONObject.getString("Code").equalsIgnoreCase(Manager.getAppLanguage())) {
                            mLanguageTextView.setText(languageJSONObject.getString("Name"));
                            break;
                        }
                    }
                }
            }

            // Logged-out users see the login entry and the account prompt in the name slot; the
            // number and logout entries are hidden.
            if (!Manager.getInstance().getPreferenceData().isUserLoggedIn()) {
                mLoginTextView.setVisibility(View.VISIBLE);
                mNameTextView.setText(login_create_account_text.isEmpty() ? getString(R.string.login_create_account_text) : login_create_account_text);
                mNumberTextView.setVisibility(View.GONE);
                mLogoutTextView.setVisibility(View.GONE);
            } else {
                mLoginTextView.setVisibility(View.GONE);
                mNameTextView.setVisibility(View.VISIBLE);
                mNumberTextView.setVisibility(View.VISIBLE);
                mLogoutTextView.setVisibility(View.VISIBLE);
            }
            JSONArray menusJSONArray = dashboardMenuDataJsonObject.getJSONArray("Menus");
            // Old rows are removed first, so repeated calls, e.g. one per list reload, do not
            // stack duplicate menu entries.
            mMenuContainerLinearLayout.removeAllViews();
            for (int index = 0; index < menusJSONArray.length(); ++index) {
                JSONObject menuItemJSONObject = menusJSONArray.getJSONObject(index);
                View containerView = View.inflate(this, R.layout.menu_image_text_item_layout, null);
                ImageView imageView = containerView.findViewById(R.id.icon_img);
                TextView textView = containerView.findViewById(R.id.text_tv);
                textView.setText(menuItemJSONObject.getString("MenuName"));
                // Each icon loads asynchronously through ImageLoader with the shared cache
                // options.
                ImageLoader.getInstance().displayImage(menuItemJSONObject.getString("MenuIconURL"), imageView, mDisplayImageOptions);
                // The whole menu object is stored as the view's tag, so the shared click listener
                // can read its MenuID.
                textView.setTag(menuItemJSONObject);
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        JSONObject tagJSONObject = (JSONObject) v.getTag();
                        Intent intent = new Intent();
                        closeDrawer();
                        try {
                            // Menu 2 opens the new order screen, every other item its page
                            if (tagJSONObject.getInt("MenuID") == 2) {
                                intent = new Intent(HomeActivity.this, NewOrderActivity.class);
                                startActivityForResult(intent, INTENT_FOR_NEW_ORDER);
                            } else {
                                // Any other MenuID is sent to the server to fetch its page.
                                loadStaticPageData(tagJSONObject.getInt("MenuID"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
                mMenuContainerLinearLayout.addView(containerView);

            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the page for a menu ID and hands the reply, as a JSON string in the "data" extra, to
     * CustomWebpageActivity. An unauthorised reply wipes preferences and closes this screen
     * without setting SESSION_EXPIRED, unlike the list loaders.
     */
    private void loadStaticPageData(int menuTypeValue) {
        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("MenuID", menuTypeValue);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask mNWTransactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/page/get", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    Intent intent = new Intent(HomeActivity.this, CustomWebpageActivity.class);
                    intent.putExtra("data", ((JSONObject) nwResultBundle.object).toString());
                    startActivity(intent);
                } else {
                    Toast.makeText(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_SHORT).show();
                    // Other failures only show the server message.
                    if (nwResultBundle.exceptionCode == Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS) {
                        Manager.getInstance().getPreferenceData().clearData();
                        finish();
                    }
                }
            }
        });
        mNWTransactionTask.execute(requestDataParams);
    }

    /**
     * One entry per driver order, in list order, from ReverseGeoParser for its CustomerAddress;
     * rebuilt on each driver list load and read by showMeTheShortestPath.
     */
    private List<LatLng> mLocationList = new ArrayList<>();

    /**
     * Latest position from the location broadcast; both coordinates stay 0.0 until the first one
     * arrives, and that is the point the check-in distance test measures from until then.
     */
    private double mLastKnownLatitude = 0.0, mLastKnownLongitude = 0.0, mLastKnownSpeed = 0.0;
    private float mLastKnownAccuracy = 0.0f, mLastKnownZoom = 16;
    /**
     * Null until the first broadcast; showMeTheShortestPath uses that to tell whether a position
     * is known.
     */
    private Location mLastLocation = null;

    /**
     * Reloads the current role's data every time the screen comes to the front, including after
     * each child screen. Drivers also get the location receiver registered, the service started
     * and a high-accuracy settings check, which can raise the system dialog under
     * REQUEST_CHECK_SETTINGS.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mUserType == DRIVER) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Constants.LOCATION_CHANGED_ACTION);
            // Registered here and removed in onPause, so location broadcasts reach this screen
            // only while it is in the foreground.
            LocalBroadcastManager.getInstance(HomeActivity.this).registerReceiver(mLocationUpdateReceiver, intentFilter);

            if (!CustomLocationService.isInstanceCreated()) {
                Intent intent = new Intent(HomeActivity.this, CustomLocationService.class);
                startService(intent);
            }

            // Asks Play services whether current settings meet a high-accuracy request; only the
            // failure path is handled.
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest);

            SettingsClient settingsClient = LocationServices.getSettingsClient(this);
            Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

            task.addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (e instanceof ResolvableApiException) {
                        // Location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog.
                        try {
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(HomeActivity.this,
                                    REQUEST_CHECK_SETTINGS);
                        } catch (IntentSender.SendIntentException sendEx) {
                            // Ignore the error.
                        }
                    }
                }
            });
        }
        // Supervisors start with the attendance bar, list and report layouts all hidden; the load
        // callbacks reveal either the list or the charts once data arrives.
        if (mUserType == SUPERVISOR) {
            findViewById(R.id.check_in_layout).setVisibility(View.GONE);
            findViewById(R.id.common_order_listing_layout).setVisibility(View.GONE);
            mSuperVisorReportsLayout.setVisibility(View.GONE);
            // List mode restores its filter icons and reloads the selected tab; report mode hides
            // them and reloads the charts.
            if (mSupervisorViewMode == LIST_MODE) {
                mFloatingActionButton.setImageResource(R.drawable.ic_insert_chart_black_24dp);
                mFilterImageView.setVisibility(View.VISIBLE);
                mBranchFilterImageView.setVisibility(View.VISIBLE);

                if (mSelectedTab == 0) {
                    loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistforassign");
                } else {
                    loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistassigned");
                }

            } else {
                mFloatingActionButton.setImageResource(R.drawable.ic_view_list_black_24dp);
                mFilterImageView.setVisibility(View.GONE);
                mBranchFilterImageView.setVisibility(View.GONE);
                loadSupervisorReportDetails();
            }
        } else if (mUserType == DRIVER) {
            // The bar stays hidden until the driver list reply calls checkInUtility, which decides
            // from server flags whether to show it.
            findViewById(R.id.check_in_layout).setVisibility(View.GONE);
            loadDriverOrderListing();
        } else if (mUserType == FARMACIST) {
            // FARMACIST users never get the attendance bar.
            loadFarmacistOrderListing();
            findViewById(R.id.check_in_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Pairs with the receiver registration in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(HomeActivity.this).unregisterReceiver(mLocationUpdateReceiver);
    }

    /**
     * Copies each location broadcast into the last-known fields from the extras Latitude,
     * Longitude, Accuracy and speed; accuracy defaults to 1000 and the others to 0.0 when absent.
     */
    private BroadcastReceiver mLocationUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            NLogger.LOG("HomeActivity", "LocationUpdateReceiver action : " + action);
            // Other actions are logged and ignored.
            if (Constants.LOCATION_CHANGED_ACTION.equals(action)) {
                String updatedMessage = intent.getStringExtra("message");
                mLastKnownLatitude = intent.getDoubleExtra("Latitude", 0.0);
                mLastKnownLongitude = intent.getDoubleExtra("Longitude", 0.0);
                mLastKnownAccuracy = intent.getFloatExtra("Accuracy", 1000.0f);
                mLastKnownSpeed = intent.getDoubleExtra("speed", 0.0);
                // A Location with an empty provider only carries the coordinates; once non-null it
                // marks that a position has arrived.
                mLastLocation = new Location("");
                mLastLocation.setLatitude(mLastKnownLatitude);
                mLastLocation.setLongitude(mLastKnownLongitude);

            }
        }
    };

    /**
     * Request code for the location settings dialog started from onResume.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1010;
    /**
     * Report date in MM/dd/yyyy, set to today in onCreate and changed by the report date picker.
     */
    private String mSelectedDate = "";

    /**
     * Shows All followed by every status name and filters mItemList by the chosen StatusID without
     * a network call. The chosen rows replace the adapter's content, and the empty label shows
     * when none match.
     */
    private void showFilterItems() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        alertDialog.setTitle(choose_filter.isEmpty() ? getString(R.string.choose_filter) : choose_filter);
        // Slot 0 holds All, so dialog position p maps to status p - 1; e.g. with statuses A and B,
        // tapping position 2 selects B.
        String[] items = new String[mStatusesJsonArray.length() + 1];
        items[0] = all.isEmpty() ? getString(R.string.all) : all;
        for (int i = 0; i < mStatusesJsonArray.length(); i++) {
            try {
                items[i + 1] = mStatusesJsonArray.getJSONObject(i).getString("StatusName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                try {
                    List<JSONObject> tempList = new ArrayList<>();
                    // A row whose StatusID is missing throws, and the whole selection is then
                    // abandoned with the list unchanged.
                    if (position > 0) {
                        int selectedStatusID = mStatusesJsonArray.getJSONObject(position - 1).getInt("StatusID");
                        for (int index = 0; index < mItemList.size(); ++index) {
                            if (mItemList.get(index).getInt("StatusID") == selectedStatusID) {
                                tempList.add(mItemList.get(index));
                            }
                        }
                    } else {
                        // All passes mItemList itself, not a copy.
                        tempList = mItemList;
                    }
                    if (tempList.isEmpty()) {
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                    NLogger.LOG("mItemList", tempList + "");
                    // If no list has loaded yet, the adapter is created around the filtered list.
                    if (mDriverOrderListingAdapter == null) {
                        mDriverOrderListingAdapter = new OrderListingAdapter(mOrderListingRecyclerView, HomeActivity.this, tempList);
                        mOrderListingRecyclerView.setAdapter(mDriverOrderListingAdapter);
                    } else {
                        mDriverOrderListingAdapter.refresh(tempList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Works like showFilterItems but over mBranchesJsonArray, matching each order's BranchID;
     * branch names come from the last response that carried Branches.
     */
    private void showFilterItemsByBranch() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
        alertDialog.setTitle(choose_filter.isEmpty() ? getString(R.string.choose_filter) : choose_filter);
        String[] items = new String[mBranchesJsonArray.length() + 1];
        items[0] = all.isEmpty() ? getString(R.string.all) : all;
        for (int i = 0; i < mBranchesJsonArray.length(); i++) {
            try {
                items[i + 1] = mBranchesJsonArray.getJSONObject(i).getString("BranchName");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        alertDialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                try {
                    List<JSONObject> tempList = new ArrayList<>();
                    if (position > 0) {
                        // Position p maps to branch p - 1 because slot 0 is All.
                        int selectedBranchID = mBranchesJsonArray.getJSONObject(position - 1).getInt("BranchID");
                        for (int index = 0; index < mItemList.size(); ++index) {
                            if (mItemList.get(index).getInt("BranchID") == selectedBranchID) {
                                tempList.add(mItemList.get(index));
                            }
                        }
                    } else {
                        tempList = mItemList;
                    }
                    if (tempList.isEmpty()) {
                        mEmptyTextView.setVisibility(View.VISIBLE);
                    } else {
                        mEmptyTextView.setVisibility(View.GONE);
                    }
                    NLogger.LOG("mItemList", tempList + "");
                    if (mDriverOrderListingAdapter == null) {
                        mDriverOrderListingAdapter = new OrderListingAdapter(mOrderListingRecyclerView, HomeActivity.this, tempList);
                        mOrderListingRecyclerView.setAdapter(mDriverOrderListingAdapter);
                    } else {
                        mDriverOrderListingAdapter.refresh(tempList);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Loads the driver's orders: it redraws the drawer, posts the current break ID, app language
     * and Firebase token, and on success replaces the branch and status tables, copies the
     * attendance flags into Manager, starts location updates, rebuilds mItemList and
     * mLocationList, and refreshes the adapter and attendance bar. An unauthorised reply wipes
     * preferences, sets SESSION_EXPIRED and finishes.
     */
    private void loadDriverOrderListing() {
        loadDashboardMenuData();
        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("DriverAttendanceBreakID", Manager.getInstance().mDriverAttendanceBreakID);
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("DeviceID", FirebaseInstanceId.getInstance().getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The first flag is mItemList.isEmpty(), so it is true only while no orders are listed,
        // e.g. on the first load, and false on later reloads.
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/driver/orders", mItemList.isEmpty(), false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    try {
                        JSONArray driverOrderJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Orders");
                        if (((JSONObject) nwResultBundle.object).has("Branches")) {
                            mBranchesJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Branches");
                        }
                        if (((JSONObject) nwResultBundle.object).has("Statuses")) {
                            mStatusesJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Statuses");
                        }
                        // All these keys must be present; a missing one throws before mItemList is
                        // cleared, leaving the old list and some flags already updated.
                        Manager.getInstance().mDriverAttendanceID = ((JSONObject) nwResultBundle.object).getInt("DriverAttendanceID");
                        Manager.getInstance().mDriverAttendanceBreakID = ((JSONObject) nwResultBundle.object).getInt("DriverAttendanceBreakID");
                        Manager.getInstance().mIsCheckInDone = ((JSONObject) nwResultBundle.object).getBoolean("IsCheckInDone");
                        Manager.getInstance().mIsCheckOutDone = ((JSONObject) nwResultBundle.object).getBoolean("IsCheckOutDone");
                        Manager.getInstance().mIsBreakStartDone = ((JSONObject) nwResultBundle.object).getBoolean("IsBreakStartDone");
                        Manager.getInstance().mIsBreakEndDone = ((JSONObject) nwResultBundle.object).getBoolean("IsBreakEndDone");
                        Manager.getInstance().mIsAlreadyOrderStarted = ((JSONObject) nwResultBundle.object).getBoolean("IsAlreadyOrderStarted");

                        // Reset the saved covered distance when it belongs to another driver
                        if (Manager.getInstance().mIsAlreadyOrderStarted && !Manager.getInstance().getPreferenceData().getDriverIDForSavedCoveredDistance().isEmpty() && !Manager.getInstance().getPreferenceData().getUserID().equals(Manager.getInstance().getPreferenceData().getDriverIDForSavedCoveredDistance())) {
                            Manager.getInstance().getPreferenceData().setDriverCoveredDistance(0f);
                            Manager.getInstance().getPreferenceData().setDriverIDForSavedCoveredDistance("");
                        }
                        // Runs on every successful reload; the service is started only when not
                        // already running.
                        startLocationUpdate();
                        // Both lists are rebuilt in step, so index i of mLocationList belongs to
                        // order i.
                        mItemList.clear();
                        mLocationList = new ArrayList<>();
                        for (int index = 0; index < driverOrderJsonArray.length(); ++index) {
                            JSONObject orderJSONObject = driverOrderJsonArray.getJSONObject(index);
                            mItemList.add(orderJSONObject);
                            mLocationList.add(ReverseGeoParser.getLocationFromAddress(HomeActivity.this, orderJSONObject.getString("CustomerAddress")));
                        }

                        if (mItemList.isEmpty()) {
                            mEmptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyTextView.setVisibility(View.GONE);
                        }

                        // The route icon shows only when there is at least one destination.
                        if (mLocationList.isEmpty()) {
                            mDirectionMapImageView.setVisibility(View.GONE);
                        } else {
                            mDirectionMapImageView.setVisibility(View.VISIBLE);
                        }
                        NLogger.LOG("mItemList", mItemList + "");
                        if (mDriverOrderListingAdapter == null) {
                            mDriverOrderListingAdapter = new OrderListingAdapter(mOrderListingRecyclerView, HomeActivity.this, mItemList);
                            mOrderListingRecyclerView.setAdapter(mDriverOrderListingAdapter);
                        } else {
                            mDriverOrderListingAdapter.refresh(mItemList);
                        }

                        // Redraws the attendance bar from the flags just read.
                        checkInUtility();

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toast.makeText(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    // Only the unauthorised code ends the session; other failures just show the
                    // message and keep the old list.
                    if (nwResultBundle.exceptionCode == Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS) {
                        Manager.getInstance().getPreferenceData().clearData();
                        setResult(Constants.SESSION_EXPIRED);
                        finish();
                    }
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Loads the supervisor list from the given listing endpoint for mSelectedFilterDate. Besides
     * refreshing orders, statuses and branches, it rebuilds the driver ID and name arrays used by
     * the tracking map, then shows the list layout and hides the charts.
     */
    private void loadSupervisorOrderListing(String urlPath) {
        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("date", mSelectedFilterDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, urlPath, mItemList.isEmpty(), true,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                // The drawer is redrawn before the result is checked, so this happens on failure
                // too.
                loadDashboardMenuData();
                if (nwResultBundle.flag) {
                    try {
                        JSONArray ordersJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Orders");
                        if (((JSONObject) nwResultBundle.object).has("Statuses")) {
                            mStatusesJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Statuses");
                        }
                        if (((JSONObject) nwResultBundle.object).has("Branches")) {
                            mBranchesJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Branches");
                        }
                        mItemList.clear();
                        // Both driver arrays start empty for each successful load, so the tracking
                        // map shows only drivers of the current listing.
                        mDriverIdsJsonArray = new JSONArray();
                        mDriverNamesJsonArray = new JSONArray();
                        for (int index = 0; index < ordersJsonArray.length(); ++index) {
                            JSONObject orderJSONObject = ordersJsonArray.getJSONObject(index);
                            // Collect each assigned driver once for the tracking map
                            if (orderJSONObject.has("Drivers") && !orderJSONObject.getString("Drivers").equalsIgnoreCase("null") && orderJSONObject.getJSONArray("Drivers").length() != 0) {
                                boolean isDriverExists = false;
                                for (int driverIndex = 0; driverIndex < mDriverIdsJsonArray.length(); ++driverIndex) {
                                    // Only the first entry of each order's Drivers array is
                                    // considered, and its ID is compared with every ID collected
                                    // so far; e.g. orders whose first drivers are 7, 9 and 7 give
                                    // IDs [7, 9] and their two names.
                                    if (mDriverIdsJsonArray.getInt(driverIndex) == orderJSONObject.getJSONArray("Drivers").getJSONObject(0).getInt("DriverID")) {
                                        isDriverExists = true;
                                        break;
                                    }
                                }
                                if (!isDriverExists) {
                                    // IDs and names are appended together, so index i of one array
                                    // matches index i of the other.
                                    mDriverIdsJsonArray.put(orderJSONObject.getJSONArray("Drivers").getJSONObject(0).getInt("DriverID"));
                                    mDriverNamesJsonArray.put(orderJSONObject.getJSONArray("Drivers").getJSONObject(0).getString("DriverName"));
                                }
                            }
                            mItemList.add(orderJSONObject);
                        }
                        if (mItemList.isEmpty()) {
                            mEmptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyTextView.setVisibility(View.GONE);
                        }
                        NLogger.LOG("mItemList", mItemList + "");
                        if (mDriverOrderListingAdapter == null) {
                            mDriverOrderListingAdapter = new OrderListingAdapter(mOrderListingRecyclerView, HomeActivity.this, mItemList);
                            mOrderListingRecyclerView.setAdapter(mDriverOrderListingAdapter);
                        } else {
                            mDriverOrderListingAdapter.refresh(mItemList);
                        }

                        // The list replaces the charts only after a successful parse.
                        findViewById(R.id.common_order_listing_layout).setVisibility(View.VISIBLE);
                        mSuperVisorReportsLayout.setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toasty.warning(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    if (nwResultBundle.exceptionCode == Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS) {
                        Manager.getInstance().getPreferenceData().clearData();
                        setResult(Constants.SESSION_EXPIRED);
                        finish();
                    }
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Loads the supervisor dashboard for mSelectedDate: two headline totals and five bar charts.
     * The report layout is hidden while the request runs and shown again only if every field
     * parses.
     */
    private void loadSupervisorReportDetails() {
        JSONObject requestDataParams = new JSONObject();
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("Date", mSelectedDate);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        mSuperVisorReportsLayout.setVisibility(View.GONE);
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/dashboard/details", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                loadDashboardMenuData();
                if (nwResultBundle.flag) {
                    JSONObject reportJSONObject = (JSONObject) nwResultBundle.object;
                    try {
                        // Totals are shown as the server's text, without reformatting.
                        mTotalDriversValueTextView.setText(reportJSONObject.getJSONObject("MainDetails").getString("TotalDrivers"));
                        mTotalDeliveriesValueTextView.setText(reportJSONObject.getJSONObject("MainDetails").getString("TotalDeliveries"));


                        // Shows axis values as whole numbers
                        YAxisValueFormatter customFormatter = new YAxisValueFormatter() {
                            @Override
                            public String getFormattedValue(float value, YAxis yAxis) {
                                // Truncates axis values toward zero, e.g. 4.0 shows as 4 and 2.7
                                // as 2, so delivery counts show no decimals.
                                return String.valueOf((int) value);
                            }
                        };

                        // Each array entry becomes a bar whose x index is its position, with a
                        // parallel label list; e.g. two drivers with 5 and 3 deliveries give bars
                        // (5, 0) and (3, 1) labelled with their names.
                        ArrayList<BarEntry> entries = new ArrayList<>();
                        ArrayList<String> labels = new ArrayList<>();
                        for (int index = 0; index < reportJSONObject.getJSONArray("TotalDeliveriesByDriver").length(); ++index) {
                            entries.add(new BarEntry(reportJSONObject.getJSONArray("TotalDeliveriesByDriver").getJSONObject(index).getInt("TotalDeliveries"), index));
                            labels.add(reportJSONObject.getJSONArray("TotalDeliveriesByDriver").getJSONObject(index).getString("Driver"));
                        }
                        BarDataSet dataSet = new BarDataSet(entries, "");
                        // Each chart gets its own preset colour list.
                        dataSet.setColors(ColorTemplate.LIBERTY_COLORS);
                        BarData data = new BarData(labels, dataSet);
                        mTotalDeliveriesByDriverBarChart.setData(data);
                        mTotalDeliveriesByDriverBarChart.getAxisLeft().setValueFormatter(customFormatter);
                        mTotalDeliveriesByDriverBarChart.setDescription("");

                        entries = new ArrayList<>();
                        labels = new ArrayList<>();
                        for (int index = 0; index < reportJSONObject.getJSONArray("TotalDeliveriesByBranch").length(); ++index) {
                            entries.add(new BarEntry(reportJSONObject.getJSONArray("TotalDeliveriesByBranch").getJSONObject(index).getInt("TotalDeliveries"), index));
                            labels.add(reportJSONObject.getJSONArray("TotalDeliveriesByBranch").getJSONObject(index).getString("Branch"));
                        }
                        dataSet = new BarDataSet(entries, "");
                        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
                        data = new BarData(labels, dataSet);
                        mTotalDeliveriesByBranchBarChart.setData(data);
                        mTotalDeliveriesByBranchBarChart.getAxisLeft().setValueFormatter(customFormatter);
                        mTotalDeliveriesByBranchBarChart.setDescription("");

                        entries = new ArrayList<>();
                        labels = new ArrayList<>();
                        for (int index = 0; index < reportJSONObject.getJSONArray("TotalDeliveriesByArea").length(); ++index) {
                            entries.add(new BarEntry(reportJSONObject.getJSONArray("TotalDeliveriesByArea").getJSONObject(index).getInt("TotalDeliveries"), index));
                            labels.add(reportJSONObject.getJSONArray("TotalDeliveriesByArea").getJSONObject(index).getString("Area"));
                        }
                        dataSet = new BarDataSet(entries, "");
                        dataSet.setColors(ColorTemplate.JOYFUL_COLORS);
                        data = new BarData(labels, dataSet);
                        mTotalDeliveriesByAreaBarChart.setData(data);
                        mTotalDeliveriesByAreaBarChart.getAxisLeft().setValueFormatter(customFormatter);
                        mTotalDeliveriesByAreaBarChart.setDescription("");

                        entries = new ArrayList<>();
                        labels = new ArrayList<>();

                        // The cash and Knet charts each hold one bar at index 0 from MainDetails,
                        // labelled with the server text or the bundled string, and keep the
                        // default axis format.
                        entries.add(new BarEntry(reportJSONObject.getJSONObject("MainDetails").getInt("TotalCashOrders"), 0));
                        labels.add(cash_orders.isEmpty() ? getString(R.string.cash_orders) : cash_orders);

                        dataSet = new BarDataSet(entries, "");
                        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
                        data = new BarData(labels, dataSet);
                        mTotalCashBarChart.setData(data);
                        mTotalCashBarChart.setDescription("");

                        entries = new ArrayList<>();
                        labels = new ArrayList<>();

                        entries.add(new BarEntry(reportJSONObject.getJSONObject("MainDetails").getInt("TotalKnetOrders"), 0));
                        labels.add(knet_orders.isEmpty() ? getString(R.string.knet_orders) : knet_orders);

                        dataSet = new BarDataSet(entries, "");
                        dataSet.setColors(ColorTemplate.COLORFUL_COLORS);
                        data = new BarData(labels, dataSet);
                        mTotalKnetBarChart.setData(data);
                        mTotalKnetBarChart.setDescription("");

                        // Shown only after all five charts are set; any JSONException above leaves
                        // the report hidden.
                        mSuperVisorReportsLayout.setVisibility(View.VISIBLE);
                        findViewById(R.id.common_order_listing_layout).setVisibility(View.GONE);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toasty.warning(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    if (nwResultBundle.exceptionCode == Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS) {
                        Manager.getInstance().getPreferenceData().clearData();
                        setResult(Constants.SESSION_EXPIRED);
                        finish();
                    }
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Loads the FARMACIST list for mSelectedFilterDate. It replaces statuses when present but
     * never branches, so the branch filter keeps whatever table was loaded last.
     */
    private void loadFarmacistOrderListing() {
        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("date", mSelectedFilterDate);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/order/orderlists", mItemList.isEmpty(), false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                loadDashboardMenuData();
                if (nwResultBundle.flag) {
                    try {
                        JSONArray ordersJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Orders");
                        if (((JSONObject) nwResultBundle.object).has("Statuses")) {
                            mStatusesJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("Statuses");
                        }
                        mItemList.clear();
                        for (int index = 0; index < ordersJsonArray.length(); ++index) {
                            mItemList.add(ordersJsonArray.getJSONObject(index));
                        }
                        if (mItemList.isEmpty()) {
                            mEmptyTextView.setVisibility(View.VISIBLE);
                        } else {
                            mEmptyTextView.setVisibility(View.GONE);
                        }
                        NLogger.LOG("mItemList", mItemList + "");
                        if (mDriverOrderListingAdapter == null) {
                            mDriverOrderListingAdapter = new OrderListingAdapter(mOrderListingRecyclerView, HomeActivity.this, mItemList);
                            mOrderListingRecyclerView.setAdapter(mDriverOrderListingAdapter);
                        } else {
                            mDriverOrderListingAdapter.refresh(mItemList);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Toasty.warning(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    if (nwResultBundle.exceptionCode == Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS) {
                        Manager.getInstance().getPreferenceData().clearData();
                        setResult(Constants.SESSION_EXPIRED);
                        finish();
                    }
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Closes the start drawer only when it is open.
     */
    private void closeDrawer() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
    }

    /**
     * A non-empty cached menu is shown at once, with no request and no saveDeviceData. Otherwise
     * the menu is fetched with the dashboard-menu task type and shown on success, and
     * saveDeviceData runs after either outcome.
     */
    private void loadDashboardMenuData() {
        if (!Manager.getInstance().getPreferenceData().getDashboardMenuCacheData().isEmpty()) {
            viewMenu();
            return;
        }

        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_DASHBOARD_MENU_URL, "https://orders-api.example/api/menu/details", false, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    // viewMenu reads the cached string, not this bundle, so the menu appears only
                    // if that cache is filled when the reply arrives.
                    viewMenu();
                }
                saveDeviceData();
            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Registers this device with the server: device ID, Firebase token, OS and device make. The
     * flag stops further calls in this activity once one has succeeded.
     */
    private void saveDeviceData() {
        if (mIsDeviceDataSavedOnce) {
            return;
        }
        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("UDID", Manager.getInstance().getDeviceID());
            requestDataParams.put("RegistrationID", FirebaseInstanceId.getInstance().getToken());
            requestDataParams.put("OS", "Android");
            requestDataParams.put("PhoneType", Manager.getInstance().getDeviceMake());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/appuser/save", false, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {

                if (nwResultBundle.flag) {
                    // A failed attempt leaves the flag false, so the next network menu load tries
                    // again.
                    mIsDeviceDataSavedOnce = true;
                }

            }
        });
        transactionTask.execute(requestDataParams);
    }

    /**
     * Back first closes the drawer, then leaves supervisor list mode by pressing the floating
     * button, which switches to reports; only from reports or for other roles does it leave the
     * activity.
     */
    @Override
    public void onBackPressed() {
        final DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (mUserType == SUPERVISOR && mSupervisorViewMode == LIST_MODE) {
            mFloatingActionButton.performClick();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Result codes are not read here; lists are refreshed in onResume after a child screen
     * returns.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the driver picker for an order, but only for supervisors; calls under other roles do
     * nothing.
     */
    public void assignDriver(JSONObject orderJSONObject) {
        if (mUserType == SUPERVISOR) {
            showDriverList(orderJSONObject);
        }
    }

    /**
     * Opens order details by the order's ID; if the ID is missing, the exception is logged and
     * nothing opens.
     */
    public void intentOrderDetails(JSONObject orderJSONObject){
        try {
            Intent intent = new Intent(HomeActivity.this, OrderDetailsActivity.class);
            intent.putExtra("ID", orderJSONObject.getInt("ID"));
            startActivityForResult(intent, INTENT_FOR_ORDER_DETAILS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the driver IDs and names from the last supervisor listing as JSON array strings; both
     * are "[]" before any listing.
     */
    public void intentForAllDriverTrack() {
        Intent intent = new Intent(HomeActivity.this, MapsActivity.class);
        intent.putExtra("AllDriversIds", mDriverIdsJsonArray.toString());
        intent.putExtra("AllDriversNames", mDriverNamesJsonArray.toString());
        startActivity(intent);
    }

    /**
     * Parallel arrays rebuilt by loadSupervisorOrderListing.
     */
    private JSONArray mDriverIdsJsonArray = new JSONArray();
    private JSONArray mDriverNamesJsonArray = new JSONArray();

    /**
     * Lists the drivers in the order's Drivers array by DriverName and assigns the chosen one; the
     * dialog position indexes that same array. An order without Drivers throws and no dialog
     * appears.
     */
    private void showDriverList(JSONObject orderJsonObject) {
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(HomeActivity.this);
            alertDialog.setTitle("Assign Driver");
            final JSONArray driverJsonArray = orderJsonObject.getJSONArray("Drivers");
            String[] items = new String[driverJsonArray.length()];
            for (int i = 0; i < driverJsonArray.length(); i++) {
                try {
                    items[i] = driverJsonArray.getJSONObject(i).getString("DriverName");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    try {
                        // Position p picks driver p of the same array the names came from.
                        int selectedDriverID = driverJsonArray.getJSONObject(position).getInt("DriverID");
                        assignDriverNow(orderJsonObject.getInt("ID"), selectedDriverID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog alert = alertDialog.create();
            alert.show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the order and driver IDs and, on success, reloads the tab held in mSelectedTab. The
     * drawer is redrawn from cache first when a cached menu exists.
     */
    private void assignDriverNow(int orderID, int driverID) {
        if (!Manager.getInstance().getPreferenceData().getDashboardMenuCacheData().isEmpty()) {
            viewMenu();
        }

        JSONObject requestDataParams = new JSONObject();
        try {
            requestDataParams.put("LanguageCode", Manager.getAppLanguage());
            requestDataParams.put("DriverID", driverID);
            requestDataParams.put("OrderID", orderID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_POST, "https://orders-api.example/api/order/assigndriver", true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    Toasty.success(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                    if (mSelectedTab == 0) {
                        loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistforassign");
                    } else {
                        loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistassigned");
                    }
                } else {
                    Toasty.error(HomeActivity.this, nwResultBundle.message, Toast.LENGTH_LONG).show();
                }
            }
        });
        transactionTask.execute(requestDataParams);
    }

    private String location_not_ready = "";
    private String went_worng = "";

    /**
     * Builds a driving route from the current position through every order address. It asks the
     * Distance Matrix service for the distance from here to each destination, sorts them by that
     * distance, and opens a Maps directions link with the farthest as destination and the rest as
     * waypoints, nearest first. Before the first location broadcast it only shows a toast.
     */
    private void showMeTheShortestPath() {
        if (mLastLocation == null) {
            Toast.makeText(this, location_not_ready.isEmpty() ? getString(R.string.location_not_ready) : location_not_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        StringBuilder destinationsStringBuilder = new StringBuilder();
        List<LatLng> destinationList = new ArrayList<>();
        // Destinations are joined as lat,lng pairs separated by |, e.g. two orders give
        // "a1,b1|a2,b2"; destinationList keeps the same order, so reply elements can be paired by
        // index.
        for (int index = 0; index < mLocationList.size(); ++index) {
            double lat = mLocationList.get(index).latitude;
            double lng = mLocationList.get(index).longitude;
            destinationList.add(new LatLng(lat, lng));
            destinationsStringBuilder.append(lat).append(",").append(lng);
            if (index < mLocationList.size() - 1) {
                destinationsStringBuilder.append("|");
            }
        }

        NLogger.LOG("destinationsStringBuilder", destinationsStringBuilder.toString());
        String url = "https://maps.googleapis.com/maps/api/distancematrix/json?units=metric&origins=" + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude() + "&destinations=" + destinationsStringBuilder.toString() + "&key=YOUR_MAPS_API_KEY";
        // Uses the GET task type, so the empty JSONObject passed to execute carries nothing; all
        // parameters are in the query string.
        NWTransactionTask transactionTask = new NWTransactionTask(this, Constants.T_COMMON_GET, url, true, false,
                Manager.getInstance().please_wait.isEmpty() ? getString(R.string.please_wait) : Manager.getInstance().please_wait, new Results() {
            @Override
            public void onResult(NWResultBundle nwResultBundle) {
                if (nwResultBundle.flag) {
                    try {
                        // Only the first row is read because there is one origin; its elements
                        // follow the order of the destinations.
                        JSONArray elementsJsonArray = ((JSONObject) nwResultBundle.object).getJSONArray("rows").getJSONObject(0).getJSONArray("elements");
                        List<DistanceData> tempDistanceDatas = new ArrayList<>();
                        for (int index = 0; index < elementsJsonArray.length(); ++index) {
                            DistanceData distanceData = new DistanceData();
                            distanceData.latLng = destinationList.get(index);
                            // Distance Matrix gives value fields in metres for distance and
                            // seconds for duration.
                            distanceData.distanceMeter = elementsJsonArray.getJSONObject(index).getJSONObject("distance").getLong("value");
                            distanceData.timeSec = elementsJsonArray.getJSONObject(index).getJSONObject("duration").getLong("value");
                            tempDistanceDatas.add(distanceData);
                        }
                        // Sorts ascending by road distance; Long.compare avoids the overflow an
                        // int subtraction of longs could cause.
                        Collections.sort(tempDistanceDatas, new Comparator<DistanceData>() {
                            @Override
                            public int compare(DistanceData lhsDistanceData, DistanceData rhsDistanceData) {
                                return Long.compare(lhsDistanceData.distanceMeter, rhsDistanceData.distanceMeter);
                            }
                        });

                        // All but the farthest destination become waypoints; the farthest is the final destination
                        StringBuilder viaRouteBuilder = new StringBuilder();
                        // With four sorted stops A, B, C and D the loop runs for A to C and adds |
                        // after A and B only, giving waypoints "A|B|C" and destination D; with a
                        // single stop the waypoints value is empty.
                        for (int index = 0; index < tempDistanceDatas.size() - 1; ++index) {
                            viaRouteBuilder.append(tempDistanceDatas.get(index).latLng.latitude).append(",").append(tempDistanceDatas.get(index).latLng.longitude);
                            if (index < tempDistanceDatas.size() - 2) {
                                viaRouteBuilder.append("|");
                            }
                        }

                        // Origin, destination and waypoints are lat,lng text, and
                        // travelmode=driving asks Maps for a driving route.
                        Uri gmmIntentUri =
                                Uri.parse("https://www.google.com/maps/dir/?"
                                        + "api=1&origin=" + mLastLocation.getLatitude() + "," + mLastLocation.getLongitude()
                                        + "&destination=" + tempDistanceDatas.get(tempDistanceDatas.size() - 1).latLng.latitude + "," + tempDistanceDatas.get(tempDistanceDatas.size() - 1).latLng.longitude
                                        + "&waypoints=" + viaRouteBuilder.toString()
                                        + "&travelmode=driving");
                        NLogger.LOG("gmmIntentUri",gmmIntentUri.toString());
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                        // The Maps app is tried first; if it is missing, the same link goes to any
                        // app that can view it, and only when none can is the install message
                        // shown.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        try {
                            startActivity(mapIntent);
                        } catch (ActivityNotFoundException ex) {
                            try {
                                Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                                startActivity(unrestrictedIntent);
                            } catch (ActivityNotFoundException innerEx) {
                                Toast.makeText(HomeActivity.this, "Please install a maps application", Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (JSONException e) {
                        // A reply lacking rows, elements, distance or duration values ends here
                        // with a generic error toast.
                        e.printStackTrace();
                        Toast.makeText(HomeActivity.this, went_worng.isEmpty() ? getString(R.string.went_worng) : went_worng, Toast.LENGTH_SHORT).show();
                    }

                }
            }
        });
        transactionTask.execute(new JSONObject());
    }

    /**
     * Pairs one destination with its road distance in metres and travel time in seconds; the sort
     * uses distance only.
     */
    class DistanceData {
        LatLng latLng;
        long distanceMeter;
        long timeSec;
    }

    /**
     * Starts in REPORT_MODE, so a supervisor's first onResume loads the charts.
     */
    private int mSupervisorViewMode = REPORT_MODE;

    /**
     * Selects the created tab (index 0), reloads it, and colours its caption green3 while the
     * assigned caption turns white.
     */
    public void showCreatedList(View view) {
        mSelectedTab = 0;
        loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistforassign");
        ((TextView) findViewById(R.id.raw_list_tv)).setTextColor(getResources().getColor(R.color.green3));
        ((TextView) findViewById(R.id.assigned_list_tv)).setTextColor(getResources().getColor(R.color.white));
    }

    /**
     * Selects the assigned tab (index 1), reloads it, and swaps the caption colours the other way.
     */
    public void showAssignedList(View view) {
        mSelectedTab = 1;
        loadSupervisorOrderListing("https://orders-api.example/api/order/orderlistassigned");
        ((TextView) findViewById(R.id.raw_list_tv)).setTextColor(getResources().getColor(R.color.white));
        ((TextView) findViewById(R.id.assigned_list_tv)).setTextColor(getResources().getColor(R.color.green3));
    }

    /**
     * Home-screen label texts filled by languageInit; while a value is empty, the matching string
     * resource is shown instead.
     */
    private String please_be_avaialble_near_to_branch_alert_text = "";
    private String cash_orders = "";
    private String knet_orders = "";
    private String check_out_alert_text = "";
    private String check_in_alert_text = "";
    private String break_end_alert_text = "";
    private String break_start_alert_text = "";
    private String end_break = "";
    private String total_drivers = "";
    private String total_deliveries = "";
    private String total_deliveries_by_driver = "";
    private String total_deliveries_by_branch = "";
    private String total_deliveries_by_area = "";
    private String check_in_now = "";
    private String start_break = "";
    private String all = "";
    private String choose_filter = "";
    private String notify = "";
    private String plz_check_in_first = "";
    private String check_out_now = "";
    private String order_number = "";
    private String logout_success = "";
    private String no_order_found = "";
    private String plz_end_your_break_first = "";

    /**
     * List filter date in MM/dd/yyyy, sent as "date" by the supervisor and FARMACIST loaders, plus
     * the HH:mm time formatted alongside it in onCreate.
     */
    private String mSelectedFilterDate = "", mSelectedFilterTime = "";
}
