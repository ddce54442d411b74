/*
 * Helpers that start a view animation in one call. Each method inflates an animation resource with
 * the framework's loader, starts it on the view it is given and returns that same Animation
 * object. Returning it lets the caller attach a listener to the running animation, or cancel it.
 * The methods share no state and may be called in any order.
 */
package com.ixnoria.deliveryapp.utils;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.ixnoria.deliveryapp.R;

/**
 * The class name shadows android.view.animation.AnimationUtils, which is why every method calls
 * the framework loader through its fully qualified name; importing it here would clash with this
 * class.
 */
public class AnimationUtils {

    /**
     * Each call inflates a new Animation from XML, so views animated by separate calls never share
     * one instance; startAnimation replaces whatever animation the view was already running.
     */
    public static Animation clockwise(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.myanimation);
        imageView.startAnimation(animation);
        return animation;
    }

    public static Animation zoom(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.clockwise);
        imageView.startAnimation(animation);
        return animation;
    }

    public static Animation fade(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.fade);
        imageView.startAnimation(animation);
        return animation;
    }

    public static Animation blink(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.blink);
        imageView.startAnimation(animation);
        return animation;
    }


    public static Animation move(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.move);
        imageView.startAnimation(animation);
        return animation;
    }

    public static Animation moveLeftToOriginalPosition(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.move_left_to_original_position);
        imageView.startAnimation(animation);
        return animation;
    }

    public static Animation moveFromCenterToRight(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.move);
        imageView.startAnimation(animation);
        return animation;
    }

    public static Animation slide(Context context, ImageView imageView) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
        imageView.startAnimation(animation);
        return animation;
    }


    /**
     * Unlike the methods above, the push methods accept any View, such as a whole layout, not only
     * an ImageView.
     */
    public static Animation pushUpIn(Context context, View layout) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        layout.startAnimation(animation);
        return animation;
    }

    public static Animation pushUpOut(Context context, View layout) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        layout.startAnimation(animation);
        return animation;
    }


    public static Animation pushDownIn(Context context, View layout) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.push_down_in);
        layout.startAnimation(animation);
        return animation;
    }

    public static Animation pushDownOut(Context context, View layout) {
        Animation animation = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.push_down_out);
        layout.startAnimation(animation);
        return animation;
    }

}
