package com.ixnoria.deliveryapp.interfaces;

import org.json.JSONObject;

/**
 * Click on a list row, with the row's item and position.
 */
public interface OnClickListener {

    void onClick(JSONObject jsonObject, int position);
}
