/*
 * Performs one blocking HTTP exchange and returns the reply as a JSON object. connect first
 * optionally rewrites the URL, then sets the timeouts and headers, adding a bearer-style
 * Authorization header when a token is stored. If a body is given, it sends it as a JSON POST. It
 * then maps the status code and reads and parses the reply. Every failure returns null after
 * storing a code in mExceptionCode, and the field is only written on failure. A caller should
 * therefore read getExceptionCode right after a null result.
 */
package com.ixnoria.deliveryapp.net;

import android.content.Context;

import com.ixnoria.deliveryapp.core.Manager;
import com.ixnoria.deliveryapp.data.Constants;
import com.ixnoria.deliveryapp.data.PreferenceData;
import com.ixnoria.deliveryapp.net.utils.NWUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * Sends one request and returns the reply as JSON, or null with getExceptionCode() telling why.
 * The system property backend.url, when set, replaces scheme, host and port of every URL.
 */
public class HttpConnectionHelper {

    /**
     * Milliseconds, used for both the connect and the read timeout.
     */
    private static final int TIMEOUT = 30000;

    private Context mContext;
    /**
     * Starts at 0 and then holds the code of the latest failure.
     */
    private int mExceptionCode = 0;

    public HttpConnectionHelper(Context context) {
        mContext = context;
    }

    public boolean isNetworkAvailable() {
        return NWUtils.isConnected(mContext);
    }

    public int getExceptionCode() {
        return mExceptionCode;
    }

    public JSONObject getConnection(String url) {
        // A null body makes the request a GET.
        return connect(url, null);
    }

    public JSONObject getConnection(String url, JSONObject body) {
        return connect(url, body);
    }

    private JSONObject connect(String url, JSONObject body) {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(url);
            String base = System.getProperty("backend.url");
            if (base != null && !base.isEmpty()) {
                u = new URL(base.replaceAll("/+$", "") + u.getFile());
            }
            connection = (HttpURLConnection) u.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestProperty("Accept", "application/json");
            PreferenceData preferenceData = Manager.getInstance().getPreferenceData();
            // The header value is the token type, a space, then the token; for example, type T and
            // token K give "T K".
            if (!preferenceData.getAccessToken().isEmpty()) {
                connection.setRequestProperty("Authorization", preferenceData.getTokenType() + " " + preferenceData.getAccessToken());
            }
            if (body != null) {
                // Both settings must precede getOutputStream, or the connection refuses to write a
                // body.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(body.toString().getBytes("UTF-8"));
                outputStream.close();
            }
            // getResponseCode sends the request and reads the status, so an error status is
            // handled here before any body is read.
            int code = connection.getResponseCode();
            // 401 is checked before the 4xx range so it gets its own code.
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                mExceptionCode = Constants.EXCEPTION_CODE_FOR_UNAUTHORISED_API_ACCESS;
                return null;
            }
            // 5xx is checked before 4xx, since a 500 would also pass the >= 400 test.
            if (code >= 500) {
                mExceptionCode = Constants.EXCEPTION_CODE_FOR_SERVER_DOWN;
                return null;
            }
            if (code >= 400) {
                mExceptionCode = Constants.EXCEPTION_CODE_FOR_REQUEST_ERROR;
                return null;
            }
            // Only statuses below 400 reach here; the body is gathered in 4 KB chunks and decoded
            // as UTF-8, and a reply that is not a JSON object ends in the JSON code.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                reply.write(buffer, 0, read);
            }
            inputStream.close();
            return new JSONObject(reply.toString("UTF-8"));
        } catch (SocketTimeoutException e) {
            mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_TIMEOUT;
        } catch (UnknownHostException e) {
            mExceptionCode = Constants.EXCEPTION_CODE_FOR_NW_UNAVAILABLE;
        } catch (ConnectException e) {
            mExceptionCode = Constants.EXCEPTION_CODE_FOR_SERVER_DOWN;
        } catch (EOFException e) {
            mExceptionCode = Constants.EXCEPTION_CODE_FOR_EOF;
        } catch (IOException e) {
            mExceptionCode = Constants.EXCEPTION_CODE_FOR_IO;
        } catch (JSONException e) {
            mExceptionCode = Constants.EXCEPTION_CODE_FOR_JSON;
        } finally {
            // Runs on every path, including the early returns for error statuses.
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Only reached after one of the exceptions above.
        return null;
    }
}
