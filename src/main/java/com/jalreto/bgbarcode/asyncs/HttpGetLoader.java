package com.jalreto.bgbarcode.asyncs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalreto.bgbarcode.models.KeyValuePair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * GETs the URL given to execute, with the given request headers (for example
 * "Authorization: Bearer <token>"). The result is the response body, also for an HTTP error
 * status that carries one, or "" when the request fails; never null.
 */
public class HttpGetLoader extends AsyncTask<String, Void, String> {

    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 30000;

    protected Context context;
    private boolean showProgress;
    private List<KeyValuePair> headers;
    private Dialog progressDialog;

    public HttpGetLoader(Context context, boolean showProgress, List<KeyValuePair> headers) {
        this.context = context;
        this.showProgress = showProgress;
        this.headers = headers;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = ProgressDialog.show(context, null, "Please wait ...", true);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            HttpURLConnection connection = open(params[0]);
            if (headers != null) {
                for (KeyValuePair header : headers) {
                    connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                }
            }
            return readResponse(connection);
        } catch (IOException e) {
            Log.e("HTTP", "GET failed: " + e);
        }
        return "";
    }

    static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        return connection;
    }

    /** POSTs the body with that content type and reads the response as readResponse does. */
    static String post(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        connection.setFixedLengthStreamingMode(body.length);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        out.close();
        return readResponse(connection);
    }

    /**
     * Reads the body as UTF-8 text, from the error stream when the status is an error. Throws when
     * the request itself fails.
     */
    static String readResponse(HttpURLConnection connection) throws IOException {
        try {
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                return "";
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
