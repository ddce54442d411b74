package com.ixnoria.deliveryapp.interfaces;

/**
 * Answer of a yes / no dialog: true for yes.
 */
public interface OnClickNotifier {

    void onClickOk(boolean isOk);
}
