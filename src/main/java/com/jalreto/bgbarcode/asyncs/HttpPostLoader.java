/*
 * Shows a progress dialog on the UI thread when asked, encodes every pair into one form string on
 * the worker thread, and hands the bytes to HttpGetLoader's open and post, which set the timeouts
 * and the length, send the form and read the reply. onPostExecute closes the dialog once the
 * result is back.
 */
package com.jalreto.bgbarcode.asyncs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.jalreto.bgbarcode.models.KeyValuePair;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

/**
 * POSTs the pairs as an application/x-www-form-urlencoded form to the URL given to execute. The
 * result is the response body, or "" when the request fails; never null.
 */
public class HttpPostLoader extends AsyncTask<String, Void, String> {

    protected Context context;
    private List<KeyValuePair> params;
    private boolean showProgress;
    private Dialog progressDialog;

    public HttpPostLoader(Context context, List<KeyValuePair> params, boolean showProgress) {
        this.context = context;
        this.params = params;
        this.showProgress = showProgress;
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            // The dialog stays up for the whole request, because only onPostExecute dismisses it.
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
    protected String doInBackground(String... urls) {
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (KeyValuePair pair : params) {
                    // The '&' goes only between pairs, so pairs a=1 and b="x y" give a=1&b=x+y.
                    if (form.length() > 0) form.append('&');
                    // String.valueOf turns a null key or value into the text "null".
                    form.append(URLEncoder.encode(String.valueOf(pair.getKey()), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
                }
            }
            // An empty or null list gives a zero-length body, which post still sends with that
            // length.
            byte[] body = form.toString().getBytes("UTF-8");
            return HttpGetLoader.post(HttpGetLoader.open(urls[0]),
                    "application/x-www-form-urlencoded; charset=UTF-8", body);
        } catch (IOException e) {
            // Encoding errors (UnsupportedEncodingException is an IOException) and network errors
            // both end here.
            Log.e("HTTP", "POST failed: " + e);
        }
        return "";
    }
}
