/*
 * Builds a yes/no dialog once in the constructor; show displays it. The two buttons call onClickOk
 * with true or false, and dismissing the dialog any other way calls neither.
 */
package com.ixnoria.deliveryapp.utils.view;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.ixnoria.deliveryapp.interfaces.OnClickNotifier;

/**
 * Yes / no dialog: yes gives onClickOk(true), no gives onClickOk(false). An empty title shows none.
 */
public class CustomDialogNew {

    private AlertDialog.Builder mBuilder;

    public CustomDialogNew(Context context, String title, String message, String yes, String no, final OnClickNotifier onClickNotifier) {
        mBuilder = new AlertDialog.Builder(context);
        // A null title is skipped too, not only an empty one.
        if (title != null && !title.isEmpty()) {
            mBuilder.setTitle(title);
        }
        mBuilder.setMessage(message);
        mBuilder.setPositiveButton(yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickNotifier.onClickOk(true);
            }
        });
        mBuilder.setNegativeButton(no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onClickNotifier.onClickOk(false);
            }
        });
    }

    /**
     * Each call builds a new dialog from the same builder and shows it.
     */
    public void show() {
        mBuilder.show();
    }
}
