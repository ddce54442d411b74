/*
 * Shows a full-screen camera preview that decodes barcodes through ZXingScannerView and hands the
 * first decoded text back to the calling activity as order details. The camera runs only between
 * onResume and onPause, and the view calls handleResult on this activity once a code is read.
 * handleResult plays a short tone and splits the text on dashes. With at least ten fields it
 * returns them as named extras with RESULT_OK; otherwise it shows an error toast and finishes
 * without setting a result.
 */
package com.ixnoria.deliveryapp;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.google.zxing.Result;
import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.utils.NLogger;

import es.dmoral.toasty.Toasty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is registered again on every resume, before the camera starts, so a decoded
        // frame always has a receiver.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        NLogger.LOG("SCANNER", rawResult.getText());
        NLogger.LOG("SCANNER", rawResult.getBarcodeFormat().toString());

        try {
            // MediaPlayer.create returns null when the tone cannot be prepared; the exception that
            // follows is caught, so a failed beep never blocks the result below. A player that
            // does start releases itself in onCompletion.
            MediaPlayer mp = MediaPlayer.create(getApplicationContext(), R.raw.tone_1);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    player.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

        String data = rawResult.getText().trim();
        // split takes a regex and drops trailing empty strings, so "A-B--" yields two fields; a
        // field that itself holds a dash shifts every later field by one.
        String[] tempDetails = data.split("-");
        List<String> details = new ArrayList<>();
        for (int i = 0; i < Arrays.asList(tempDetails).size(); i++) {
            details.add(Arrays.asList(tempDetails).get(i));
        }
        NLogger.LOG("data", details + "");

        // The code must carry all ten dash-separated fields read below
        if (details.size() > 9) {
            // The success text is Manager's shared done label, which SplashScreenActivity fills
            // from the common labels.
            Toasty.success(ScannerActivity.this, Manager.getInstance().done, Toast.LENGTH_SHORT).show();
            String orderNumber = details.get(0).trim();
            String customerName = details.get(1).trim();
            String customerNumber = details.get(2).trim();
            // At most three decimals are kept; a shorter amount or a whole number stays as it is.
            String amount = details.get(3).replaceFirst("(\\..{0,3}).*", "$1").trim();
            // Removes the kept amount text from the pay-type field: with amount "12.345" and field
            // "12.345 Cash", payType becomes "Cash".
            String payType = details.get(4).replace(amount, "").trim();
            String area = details.get(5).trim();
            String block = details.get(6).trim();
            String street = details.get(7).trim();
            String jaada = details.get(8).trim();
            String buildingNo = details.get(9).trim();

            NLogger.LOG("orderNumber", orderNumber);
            NLogger.LOG("customerName", customerName);
            NLogger.LOG("customerNumber", customerNumber);
            NLogger.LOG("amount", amount);
            NLogger.LOG("payType", payType);
            NLogger.LOG("area", area);
            NLogger.LOG("block", block);
            NLogger.LOG("street", street);
            NLogger.LOG("jaada", jaada);
            NLogger.LOG("buildingNo", buildingNo);

            Intent intent = new Intent();
            intent.putExtra("orderNumber", orderNumber);
            intent.putExtra("customerName", customerName);
            intent.putExtra("customerNumber", customerNumber);
            intent.putExtra("amount", amount);
            intent.putExtra("payType", payType);
            intent.putExtra("area", area);
            intent.putExtra("block", block);
            intent.putExtra("street", street);
            intent.putExtra("jaada", jaada);
            intent.putExtra("buildingNo", buildingNo);
            // The caller reads these ten values back by the same extra keys; fields past the tenth
            // are ignored.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // setResult is not called here, so the caller receives Android's default
            // RESULT_CANCELED with no data.
            Toast.makeText(ScannerActivity.this, "Invalid QR-Code!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
