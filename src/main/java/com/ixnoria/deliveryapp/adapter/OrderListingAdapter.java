/*
 * Builds the order list: each row shows one order's JSON fields (number, amount, phone, customer,
 * area, branch, address, optional driver) and a status label whose text, colour and background
 * come either from a numeric "StatusID" or, when that is absent, from an "IsDeliveryStarted" flag.
 * In the flag case the bind casts the Context to HomeActivity to read its pickup labels, and taps
 * on a row or on its label are handed to HomeActivity to open details or start a pickup. The list
 * is the caller's own, swapped wholesale by refresh, and the order-number prefix comes from the
 * shared Manager singleton.
 */
package com.ixnoria.deliveryapp.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import com.ixnoria.deliveryapp.HomeActivity;
import com.ixnoria.deliveryapp.R;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.utils.NLogger;
import com.ixnoria.deliveryapp.utils.RecyclerViewAnimator;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListingAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private Context mContext;
    private List<JSONObject> mItemList = new ArrayList<JSONObject>();
    private RecyclerViewAnimator mAnimator;

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_ITEM = 1;

    private static final int TYPE_FOOTER = 2;
    /**
     * Images loaded with these options are cached in memory and on disk, follow EXIF orientation
     * and decode as ARGB_8888.
     */
    private DisplayImageOptions mDisplayImageOptions = new DisplayImageOptions.Builder()
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .bitmapConfig(Bitmap.Config.ARGB_8888)
            .build();
    /**
     * Amounts show at least one integer digit and exactly three decimals, rounding half-even by
     * DecimalFormat's default: 2.5 gives "2.500", 0.1234 gives "0.123", 12.3456 gives "12.346".
     */
    final NumberFormat formatter = new DecimalFormat("#0.000");

    public OrderListingAdapter(RecyclerView recyclerView, Context con, List<JSONObject> itemList) {
        this.mContext = con;
        this.mItemList = itemList;
        mAnimator = new RecyclerViewAnimator(recyclerView);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.order_listing_item_view, parent, false);
        // Every row uses the order layout whatever viewType is; no animator call is made when
        // creating or binding rows here.
        return new GenericViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof GenericViewHolder) {
            GenericViewHolder viewHolder = (GenericViewHolder) holder;
            // The click handlers read this stored object, so a recycled holder always acts on the
            // order it last showed.
            viewHolder.jsonObject = mItemList.get(pos);
            try {
                // The prefix is Manager's order_no when non-empty, else the order_number string
                // resource; an OrderNumber of 1042 thus shows as that prefix followed by " #1042".
                viewHolder.orderNumberTextView.setText((Manager.getInstance().order_no.isEmpty() ? mContext.getString(R.string.order_number) : Manager.getInstance().order_no) + " #" + viewHolder.jsonObject.getString("OrderNumber"));
                // A TotalAmount of 7.25 shows as "7.250 KD"; getDouble also accepts a numeric
                // string such as "7.25".
                viewHolder.amountTextView.setText(formatter.format(viewHolder.jsonObject.getDouble("TotalAmount")) + " KD");
                // The stored number is shown after a fixed "+965 - " prefix with no reformatting.
                viewHolder.mobileTextView.setText("+965 - " + viewHolder.jsonObject.getString("CustomerMobileNumber"));
                viewHolder.areaNameTextView.setText(viewHolder.jsonObject.getString("Area"));
                viewHolder.branchTextView.setText(viewHolder.jsonObject.getString("Branch"));
                viewHolder.addressTextView.setText(viewHolder.jsonObject.getString("CustomerAddress"));
                viewHolder.customerNameTextView.setText(viewHolder.jsonObject.getString("CustomerName"));
                // The driver row is shown only if "Driver" exists and its text is not "null" in
                // any letter case; org.json's getString turns a JSON null into "null", so that
                // case is hidden too. The name is cleared when hidden so a recycled row drops its
                // old one.
                if (viewHolder.jsonObject.has("Driver") && !viewHolder.jsonObject.getString("Driver").equalsIgnoreCase("null")) {
                    viewHolder.driverLinearLayout.setVisibility(View.VISIBLE);
                    viewHolder.driverNameTextView.setText(viewHolder.jsonObject.getString("Driver"));
                } else {
                    viewHolder.driverLinearLayout.setVisibility(View.GONE);
                    viewHolder.driverNameTextView.setText("");
                }

                // A "StatusID" takes precedence: the server's "Status" text is shown and coloured
                // by ID, and "IsDeliveryStarted" is not used for display.
                if (viewHolder.jsonObject.has("StatusID")) {
                    viewHolder.orderStatusTextView.setVisibility(View.VISIBLE);
                    viewHolder.orderStatusTextView.setText(viewHolder.jsonObject.getString("Status"));

                    // Colour the status label by its ID
                    switch (viewHolder.jsonObject.getInt("StatusID")) {
                        // IDs 1 to 4 each get their own colour; any other value, 0 or negatives
                        // included, falls to gray_3.
                        case 1:
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
                            break;
                        case 2:
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.colorYellow));
                            break;
                        case 3:
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.red3));
                            break;
                        case 4:
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.green4));
                            break;
                        default:
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.gray_3));
                    }
                } else {
                    // Without "StatusID" the label starts hidden and grey, then is set up from
                    // "IsDeliveryStarted" if that key exists.
                    viewHolder.orderStatusTextView.setVisibility(View.GONE);
                    viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.gray_3));

                    if (viewHolder.jsonObject.has("IsDeliveryStarted")) {
                        // A started delivery shows the picked-up label in green with a green
                        // border, otherwise the pickup label in red with a red border; each text
                        // is HomeActivity's field when non-empty, else the matching string
                        // resource.
                        if (viewHolder.jsonObject.getBoolean("IsDeliveryStarted")) {
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.green4));
                            viewHolder.orderStatusTextView.setText(((HomeActivity) mContext).picked_up.isEmpty() ? mContext.getString(R.string.picked_up) : ((HomeActivity) mContext).picked_up);
                            viewHolder.orderStatusTextView.setBackground(mContext.getDrawable(R.drawable.rounded_transparent_bg_green_stroke));
                        } else {
                            viewHolder.orderStatusTextView.setTextColor(mContext.getResources().getColor(R.color.red3));
                            viewHolder.orderStatusTextView.setText(((HomeActivity) mContext).pickup.isEmpty() ? mContext.getString(R.string.pickup) : ((HomeActivity) mContext).pickup);
                            viewHolder.orderStatusTextView.setBackground(mContext.getDrawable(R.drawable.rounded_transparent_bg_red_stroke));

                        }
                        viewHolder.orderStatusTextView.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.orderStatusTextView.setVisibility(View.GONE);
                    }
                }
            } catch (JSONException e) {
                // A missing or mistyped key ends the bind here with a logged stack trace, and the
                // views after it are not updated.
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        // The size is logged on every call, and RecyclerView calls this often, including during
        // each layout pass.
        NLogger.LOG("getItemCount", "" + mItemList.size());
        return mItemList.size();
    }

    private class GenericViewHolder extends GroupViewHolder {

        JSONObject jsonObject;
        TextView notesTextView, orderNumberTextView, amountTextView, mobileTextView, areaNameTextView, addressTextView, customerNameTextView, cashCollectTextView, adminCashCollectStatus;
        LinearLayout cashCollectLayout, driverLinearLayout;
        ImageView pickupImageView, deliveryImageView, notifyImageView, callImageView, locationImageView;

        TextView orderStatusTextView, driverNameTextView, branchTextView;

        ImageView statusImageView, pickupCheckStatusImageView, deliveryCheckStatusImageView;

        public GenericViewHolder(View itemView) {
            super(itemView);
            orderNumberTextView = itemView.findViewById(R.id.order_number_tv);
            orderStatusTextView = itemView.findViewById(R.id.order_status_tv);
            driverNameTextView = itemView.findViewById(R.id.driver_name_tv);
            driverLinearLayout = itemView.findViewById(R.id.driver_info_layout);
            amountTextView = itemView.findViewById(R.id.collect_cash_hint_tv);
            branchTextView = itemView.findViewById(R.id.branch_tv);
            mobileTextView = itemView.findViewById(R.id.mobile_tv);
            areaNameTextView = itemView.findViewById(R.id.area_name_tv);
            addressTextView = itemView.findViewById(R.id.address_name_tv);
            customerNameTextView = itemView.findViewById(R.id.customer_name_tv);

            // A row tap hands the holder's current order to HomeActivity's details screen; with
            // any other Context it does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mContext instanceof HomeActivity)
                        ((HomeActivity) mContext).intentOrderDetails(jsonObject);
                }
            });

            // The label tap starts the order only when "IsDeliveryStarted" exists and is false,
            // the same state in which bind shows the pickup label; the flag decides here even on
            // rows whose label text came from "StatusID".
            orderStatusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (mContext instanceof HomeActivity) {
                            if (jsonObject.has("IsDeliveryStarted"))
                                if (!jsonObject.getBoolean("IsDeliveryStarted"))
                                    ((HomeActivity) mContext).startOrderByDriver(jsonObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }


    }

    /**
     * The passed list becomes the data itself rather than being copied, and notifyDataSetChanged
     * rebinds every visible row from it, so later changes to that list appear on the next bind.
     */
    public void refresh(List<JSONObject> itemList) {
        this.mItemList = itemList;
        notifyDataSetChanged();
    }
}
