package com.jalreto.bgbarcode.asyncs;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks the GEPIR service for the item with the GTIN given to execute (a SOAP getItemByGTIN
 * request). The result is the SOAP reply as XML text, or "" when the request fails; never null.
 */
public class HttpSOAPLoader extends AsyncTask<String, Void, String> {

    private static final String URL_GEPIR = "https://gepir.barcode-registry.example/api/gepir";

    protected Context context;

    public HttpSOAPLoader(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... barcodes) {
        String gtin = barcodes[0].replace("&", "&amp;").replace("<", "&lt;");
        String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><ns2:getItemByGTIN xmlns:ns2=\"urn:barcode-registry:gepir\">"
                + "<requestedGtin>" + gtin + "</requestedGtin>"
                + "</ns2:getItemByGTIN></soap:Body></soap:Envelope>";
        try {
            byte[] body = envelope.getBytes("UTF-8");
            HttpURLConnection connection = HttpGetLoader.open(URL_GEPIR);
            connection.setRequestProperty("SOAPAction", "getItemByGTIN");
            return HttpGetLoader.post(connection, "text/xml; charset=UTF-8", body);
        } catch (IOException e) {
            Log.e("HTTP", "SOAP request failed: " + e);
        }
        return "";
    }
}
