/*
 * Lists notifications as rows that show a message plus a date and a time cut out of one "Date"
 * string, with each row passed to a RecyclerViewAnimator when created and bound. The data is the
 * caller's list of JSON objects, read only at bind time and never changed here. Rows use a
 * GroupViewHolder from the expandable RecyclerView library as their holder type.
 */
package com.ixnoria.deliveryapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;
import com.ixnoria.deliveryapp.R;
import com.ixnoria.deliveryapp.utils.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListingAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private Context mContext;
    private List<JSONObject> mItemList = new ArrayList<JSONObject>();
    private RecyclerViewAnimator mAnimator;

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_ITEM = 1;

    private static final int TYPE_FOOTER = 2;

    public NotificationListingAdapter(RecyclerView recyclerView, Context con, List<JSONObject> itemList) {
        this.mContext = con;
        this.mItemList = itemList;
        mAnimator = new RecyclerViewAnimator(recyclerView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.alert_list_item_view, parent, false);
        // The animator sees each new row view before the holder is built around it.
        mAnimator.onCreateViewHolder(itemView);
        return new GenericViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof GenericViewHolder) {
            GenericViewHolder viewHolder = (GenericViewHolder) holder;
            viewHolder.jsonObject = mItemList.get(pos);
            try {

                // getString throws if "NotificationMessage" or "Date" is missing; the catch logs
                // it and the rest of this bind, the animation step included, is skipped.
                viewHolder.messageTextView.setText(viewHolder.jsonObject.getString("NotificationMessage"));

                String dateTime = viewHolder.jsonObject.getString("Date");
                // For a "Date" of "A B", dateTextView shows "A" and timeTextView shows "B". With
                // more spaces, only the first two pieces are shown.
                viewHolder.dateTextView.setText(dateTime.split(" ")[0]);
                viewHolder.timeTextView.setText(dateTime.split(" ")[1]);
                mAnimator.onBindViewHolder(holder.itemView, pos);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    private class GenericViewHolder extends GroupViewHolder {

        JSONObject jsonObject;
        /**
         * Only the message, date and time views are written by onBindViewHolder; the title and bar
         * are looked up but left as the layout defines them.
         */
        TextView timeTextView, titleTextView, dateTextView, messageTextView;
        View barView;
        ImageView statusImageView;

        public GenericViewHolder(View itemView) {
            super(itemView);

            barView = itemView.findViewById(R.id.vertical_bar);
            titleTextView = itemView.findViewById(R.id.notify_title_tv);
            dateTextView = itemView.findViewById(R.id.cir_date_info_tv_1);
            timeTextView = itemView.findViewById(R.id.cir_date_info_tv);
            messageTextView = itemView.findViewById(R.id.notify_message_tv);

            // setOnClickListener keeps a single listener, so this empty one replaces any set
            // earlier on the row view and a tap runs no code.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

        }


    }
}
