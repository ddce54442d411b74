package com.ixnoria.deliveryapp.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Entry animation of list rows: each row slides up and fades in the first time its position is
 * shown, a little later than the row above it.
 */
public class RecyclerViewAnimator {

    private static final int DURATION = 300;
    private static final int DELAY_PER_ROW = 50;
    private static final int MAX_DELAY = 300;

    private RecyclerView mRecyclerView;
    private int mLastAnimatedPosition = -1;

    public RecyclerViewAnimator(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
    }

    /**
     * A new row starts hidden until it is bound.
     */
    public void onCreateViewHolder(View item) {
        item.setAlpha(0f);
    }

    public void onBindViewHolder(View item, int position) {
        item.animate().cancel();
        if (position > mLastAnimatedPosition) {
            mLastAnimatedPosition = position;
            item.setAlpha(0f);
            item.setTranslationY(mRecyclerView.getHeight() / 8f);
            item.animate().alpha(1f).translationY(0f)
                    .setStartDelay(Math.min(position * DELAY_PER_ROW, MAX_DELAY))
                    .setDuration(DURATION)
                    .start();
        } else {
            item.setAlpha(1f);
            item.setTranslationY(0f);
        }
    }
}
