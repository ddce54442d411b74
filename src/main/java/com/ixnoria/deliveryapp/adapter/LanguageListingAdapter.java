/*
 * Shows a list of languages, each a JSON object with a "Name" and an "Active" flag, with a filled
 * check icon on the active row and an empty circle on the others. The adapter keeps the caller's
 * list itself, so flag changes made on a tap are seen by whoever holds that list. A tap makes that
 * row alone active, redraws every row and then hands the tapped object and its position to the
 * listener passed in.
 */
package com.ixnoria.deliveryapp.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnoria.deliveryapp.R;
import com.ixnoria.deliveryapp.interfaces.OnClickListener;
import com.ixnoria.deliveryapp.utils.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageListingAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private Context mContext;
    private List<JSONObject> mItemList = new ArrayList<JSONObject>();
    private OnClickListener mOnClickListener;
    private RecyclerViewAnimator mAnimator;

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_ITEM = 1;

    private static final int TYPE_FOOTER = 2;

    public LanguageListingAdapter(RecyclerView recyclerView, Context con, List<JSONObject> itemList, OnClickListener onClickListener) {
        this.mContext = con;
        this.mItemList = itemList;
        mAnimator = new RecyclerViewAnimator(recyclerView);
        this.mOnClickListener = onClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.language_list_item_view, parent, false);
        // Every row uses one layout whatever viewType is, and the animator sees each new row view
        // before it is wrapped in a holder.
        mAnimator.onCreateViewHolder(itemView);
        return new GenericViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof GenericViewHolder) {
            GenericViewHolder viewHolder = (GenericViewHolder) holder;
            // The holder remembers the object and position it last showed, and its click handler
            // reads both, so they must be set on every bind, recycled holders included.
            viewHolder.jsonObject = mItemList.get(pos);
            viewHolder.index = pos;
            try {
                viewHolder.languageTextView.setText(viewHolder.jsonObject.getString("Name"));
                // getBoolean throws if "Active" is missing or not a boolean; the catch logs it,
                // and this row's animation step below is then skipped.
                if (viewHolder.jsonObject.getBoolean("Active"))
                    viewHolder.statusImageView.setImageResource(R.drawable.ic_check_circle_yellow_24dp);
                else
                    viewHolder.statusImageView.setImageResource(R.drawable.ic_radio_button_unchecked_white_24dp);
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

    private class GenericViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        JSONObject jsonObject;
        TextView languageTextView;
        ImageView statusImageView;
        int index;

        public GenericViewHolder(View itemView) {
            super(itemView);
            languageTextView = itemView.findViewById(R.id.language_text_tv);
            statusImageView = itemView.findViewById(R.id.check_status_img);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            try {
                // Mark only the tapped language as active
                for (int i = 0; i < mItemList.size(); i++) {
                    if (i == index)
                        mItemList.get(i).put("Active", true);
                    else
                        mItemList.get(i).put("Active", false);
                }
                // Every row must be redrawn, not just the tapped one, because the row that was
                // active before also changes its icon.
                notifyDataSetChanged();
                // The listener runs after the flags are updated, so it already sees the tapped
                // item marked active and all others inactive.
                mOnClickListener.onClick(jsonObject, index);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
