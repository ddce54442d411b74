/*
 * Runs one server request off the main thread and passes the parsed result to a Results callback
 * on the main thread. The constructor fixes the transaction type, URL, loading-dialog settings and
 * callback. onPreExecute shows the optional ProgressDialog. doInBackground checks connectivity,
 * then picks a request form and a Parser method from the transaction type. onPostExecute dismisses
 * the dialog and delivers the bundle. mNwResultBundle is the shared state: it is either filled in
 * place with error details or replaced by the parser's bundle, and as an AsyncTask each instance
 * can be executed only once.
 */
package com.ixnoria.deliveryapp.net;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.ixnoria.deliveryapp.R;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.interfaces.Results;
import com.ixnoria.deliveryapp.net.parser.Parser;
import com.ixnoria.deliveryapp.net.utils.NWResultBundle;
import com.ixnoria.deliveryapp.net.utils.NWUtils;

import org.json.JSONObject;

public class NWTransactionTask extends AsyncTask<JSONObject, Void, NWResultBundle> {

    /**
     * Kept for the helper, the optional dialog and the no-connection string that doInBackground
     * reads.
     */
    private Context mContext;

    private String mUrl;
    /**
     * Made per task in the constructor. It performs the request and keeps the exception code that
     * each failure branch reads after a null response.
     */
    private HttpConnectionHelper mHttpConnectionHelper;
    /**
     * Starts as a fresh bundle so the no-connection and failure branches can fill it in place; a
     * successful parse replaces it with the parser's own instance.
     */
    private NWResultBundle mNwResultBundle;
    private String mErroMessage = "";
    private Results mResults;
    /**
     * Compared against the Constants T_ values in doInBackground. A value matching none of them
     * sends no request at all.
     */
    private int mTransactionType;
    private boolean mShouldDisplayLoading;
    /**
     * The true default never takes effect, because the constructor always overwrites this field,
     * and mLoadingMessage the same way.
     */
    private boolean mIsCancelable = true;
    private String mLoadingMessage = "";
    /**
     * Created only when shouldDisplayLoading is true. Otherwise it stays null, which is why
     * onPostExecute null-checks it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Only setup happens here, and the request starts only when execute is called. The dialog is
     * built on the thread that creates the task but is shown later, in onPreExecute.
     */
    public NWTransactionTask(Context context, int transactionType, String url, boolean shouldDisplayLoading, boolean cancelable, String loadingMessage, Results results) {
        mContext = context;
        mTransactionType = transactionType;
        mHttpConnectionHelper = new HttpConnectionHelper(mContext);
        mResults = results;
        mShouldDisplayLoading = shouldDisplayLoading;
        if (mShouldDisplayLoading) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        mUrl = url;
        mIsCancelable = cancelable;
        mLoadingMessage = loadingMessage;
        // Each task owns its own bundle, so two tasks never share result state.
        mNwResultBundle = new NWResultBundle();
    }

    /**
     * Every branch returns mNwResultBundle, which lets onPostExecute read the field. Types
     * T_SYNC_SPLASH_SCREEN_DATA, T_GET_CELL_LOCATION and T_COMMON_GET call getConnection without a
     * body and never read params. All other types read
     * params[0], so execute must be given at least one JSONObject for them.
     */
    @Override
    protected NWResultBundle doInBackground(JSONObject... params) {
        //check nw connection
        if (!mHttpConnectionHelper.isNetworkAvailable()) {
            // With no connection the task stops before any request. The message comes from the
            // string resource and exceptionCode is left unset.
            mNwResultBundle.message = mContext.getString(R.string.no_nw_connection);
            mNwResultBundle.flag = false;
            return mNwResultBundle;
        }
        // The branches below differ only in request form and parser. Every failure branch fills
        // message, exceptionCode and flag from the helper in the same way.
        if (Constants.T_SYNC_LABELS == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseMasterLabelResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                // A null response means the helper failed. Its exception code becomes both the
                // user message and exceptionCode, so callers can branch on the code.
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_COMMON_POST == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseCommonResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_SYNC_SPLASH_SCREEN_DATA == mTransactionType) {
            // The one-argument getConnection form takes no JSON body, which is why params may be
            // empty for this type.
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseSplashScreenMasterDataResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_SYNC_DASHBOARD_SCREEN_DATA == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseDashboardScreenMasterDataResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_DASHBOARD_MENU_URL == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseDashboardMenuMasterDataResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_MOBILE_NUMBER_CHECK == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseMobileNumberCheckResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_OTP_REQUEST == mTransactionType || Constants.T_OTP_RESEND_REQUEST == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseOTPResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_SIGN_UP_URL == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseSignUpResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_LOGIN == mTransactionType) {
            // T_LOGIN and T_SIGN_UP_URL share parseSignUpResponse. Both therefore store credentials
            // and mark the user logged in on success.
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseSignUpResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_GET_SERVICE_LOCATION == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseLocationMasterResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_GET_CELL_LOCATION == mTransactionType) {
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseCellLocResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_GET_KENT_PAYMENT_URL == mTransactionType) {
            // Payment success is judged by a Status string rather than a boolean; see
            // parsePaymentResponse.
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl, params[0]);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parsePaymentResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else if (Constants.T_COMMON_GET == mTransactionType) {
            // T_COMMON_GET always goes through the distance-matrix parser. Any GET response
            // lacking a lowercase status key therefore comes back with flag false.
            JSONObject jsonResponse = mHttpConnectionHelper.getConnection(mUrl);
            if (jsonResponse != null) {
                mNwResultBundle = Parser.parseMapMatrixDistanceResponse(jsonResponse);
                return mNwResultBundle;
            } else {
                mNwResultBundle.message = NWUtils.getMessage(mHttpConnectionHelper.getExceptionCode());
                mNwResultBundle.exceptionCode = mHttpConnectionHelper.getExceptionCode();
                mNwResultBundle.flag = false;
                return mNwResultBundle;
            }
        } else {
            // Unknown types return the constructor's bundle untouched: no request is made and no
            // field is set here, so flag and message keep NWResultBundle's defaults.
            return mNwResultBundle;
        }
    }

    @Override
    protected void onPreExecute() {
        // This runs on the main thread before doInBackground, so the dialog is up before any
        // network work. Making it cancelable only lets the user close the dialog; no cancel
        // listener is set, so the task keeps running.
        if (mShouldDisplayLoading) {
            mProgressDialog.setMessage(mLoadingMessage);
            mProgressDialog.setCancelable(mIsCancelable);
            mProgressDialog.show();
        }
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(NWResultBundle nwResultBundle) {
        super.onPostExecute(nwResultBundle);
        try {
            //dismiss loading
            if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
                mProgressDialog.dismiss();
            }
            // Passes the field, not the argument; the two are the same object because every
            // doInBackground branch returns the field.
            mResults.onResult(mNwResultBundle);
        } catch (Exception e) {
            // Any exception from dismiss or onResult is printed and swallowed here, so a failing
            // callback does not propagate out of onPostExecute.
            e.printStackTrace();
        }
    }
}
