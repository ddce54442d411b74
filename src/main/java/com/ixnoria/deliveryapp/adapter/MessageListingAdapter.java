/*
 * Displays comments, one JSON object per row, showing who commented, the user name, the comment
 * text and a date, each read as a string from a fixed key. The adapter keeps the caller's list
 * itself and only reads it when rows are bound; nothing here changes the list or its objects. The
 * number of rows is the list's size, and row positions match list positions one to one.
 */
package com.ixnoria.deliveryapp.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixnoria.deliveryapp.R;
import com.ixnoria.deliveryapp.interfaces.OnClickListener;
import com.ixnoria.deliveryapp.utils.RecyclerViewAnimator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageListingAdapter extends RecyclerView.Adapter <RecyclerView.ViewHolder> {

    private Context mContext;
    private List<JSONObject> mItemList = new ArrayList<JSONObject>();
    private OnClickListener mOnClickListener;

    private RecyclerViewAnimator mAnimator;

    private static final int TYPE_HEADER = 0;

    private static final int TYPE_ITEM = 1;

    private static final int TYPE_FOOTER = 2;

    /**
     * Unlike the other listing adapters, this one takes no click listener; only the context, the
     * list reference and an animator tied to the given RecyclerView are stored.
     */
    public MessageListingAdapter(RecyclerView recyclerView, Context con, List<JSONObject> itemList) {
        this.mContext = con;
        this.mItemList = itemList;
        mAnimator = new RecyclerViewAnimator(recyclerView);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comments_listing_item_view, parent, false);
        // Every row uses the comments layout whatever viewType is.
        return new GenericViewHolder(itemView);


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof GenericViewHolder) {
            GenericViewHolder viewHolder = (GenericViewHolder) holder;
            // index records the list position this holder last showed, updated on every bind
            // because holders are recycled.
            viewHolder.jsonObject = mItemList.get(pos);
            viewHolder.index = pos;
            try {

                // The label gets " :" appended, so a "CommentedBy" of "Driver" shows as "Driver
                // :". A missing key makes its getString throw; the views set before it keep their
                // new text and the remaining ones are not updated.
                viewHolder.commentByTextView.setText(viewHolder.jsonObject.getString("CommentedBy") + " :");
                viewHolder.userNameTextView.setText(viewHolder.jsonObject.getString("UserName"));
                viewHolder.commentTextView.setText(viewHolder.jsonObject.getString("Comments"));
                viewHolder.dateTextView.setText(viewHolder.jsonObject.getString("Date"));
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
        TextView dateTextView, commentByTextView, userNameTextView, commentTextView;
        int index;

        public GenericViewHolder(View itemView) {
            super(itemView);
            commentByTextView = itemView.findViewById(R.id.user_type_tv);
            userNameTextView = itemView.findViewById(R.id.user_name_tv);
            commentTextView = itemView.findViewById(R.id.comment_tv);
            dateTextView = itemView.findViewById(R.id.date_tv);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {

        }
    }
}
