/*
 * Turns an image reference into a bitmap 512 pixels wide that keeps the source's aspect ratio. The
 * pair's key names the source and its value is a path, URI or URL. Camera images are read through
 * MediaStore from a file URI. Gallery images are tried first as a file path, then as a content
 * URI, then as an http URL. Each successful branch returns at once, and anything unhandled ends in
 * IllegalArgumentException. Streams opened here are closed through closeSilently in finally
 * blocks.
 */
package com.jalreto.bgbarcode.parsers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalreto.bgbarcode.models.KeyValuePair;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapParser {

    private Context context;

    public BitmapParser(Context context) {
        this.context = context;
    }

    /**
     * IOException can come from MediaStore, the content resolver or the network. Only the
     * file-path branch catches a null decode result. In the content and URL branches, a null
     * bitmap makes getHeight throw NullPointerException out of this method.
     */
    public Bitmap decodeImageToBitmap(KeyValuePair<String, String> image)
            throws IOException {

        Bitmap scaledBitmap;
        String key = image.getKey();
        if(key.equals("key_image_camera")){
            Bitmap temp = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse("file://" + image.getValue()));

            double height = temp.getHeight();
            double width = temp.getWidth();

            // The height follows the width ratio. A 2000x1500 photo gives 512 / 2000 = 0.256, and
            // 1500 * 0.256 = 384 rows. The int cast drops any fraction.
            scaledBitmap = Bitmap.createScaledBitmap(temp,
                    512, (int) (height * (512.0 / width)), true);
            // The full-size source is released once the scaled copy has been made. A source already
            // 512 wide is returned itself by createScaledBitmap, and is kept.
            if (scaledBitmap != temp) temp.recycle();
            return scaledBitmap;
        } else {
            if(key.equals("key_image_gallery")) {

                // decodeFile returns null when the path cannot be decoded. temp.getHeight() then
                // throws NullPointerException, and the catch sends control on to the URI and URL
                // fallbacks.
                try {
                    /* File does not come from google photos app */
                    Bitmap temp = BitmapFactory.decodeFile(image.getValue());

                    double height = temp.getHeight();
                    double width = temp.getWidth();

                    scaledBitmap = Bitmap.createScaledBitmap(temp,
                            512, (int) (height * (512.0 / width)), true);
                    if (scaledBitmap != temp) temp.recycle();
                    return scaledBitmap;

                } catch (NullPointerException ex) {
                    /* continue processing, image may come from Google Photos app */
                }

                String imagePath = image.getValue();

                // Content URIs, as from Google Photos, are not file paths, so they are read through
                // the content resolver.
                if (imagePath.startsWith("content://")) {
                    InputStream inputStream = null;

                    try {
                        inputStream = context.getContentResolver().openInputStream(Uri.parse(imagePath));

                        Bitmap temp = BitmapFactory.decodeStream(inputStream);

                        double height = temp.getHeight();
                        double width = temp.getWidth();

                        scaledBitmap = Bitmap.createScaledBitmap(temp,
                                512, (int) (height * (512.0 / width)), true);
                        if (scaledBitmap != temp) temp.recycle();
                        return scaledBitmap;

                    } finally {
                        closeSilently(inputStream);
                    }

                } else {
                    // Any value starting with "http", https included, is fetched over a URL
                    // connection. connect() opens the response before its input stream is read and
                    // decoded.
                    if (imagePath.startsWith("http")) {
                        InputStream inputStream = null;
                        try {
                            URL imageUrl = new URL(imagePath);
                            HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                            connection.setDoInput(true);
                            connection.connect();

                            inputStream = connection.getInputStream();

                            Bitmap temp = BitmapFactory.decodeStream(inputStream);

                            double height = temp.getHeight();
                            double width = temp.getWidth();

                            return Bitmap.createScaledBitmap(temp,
                                    512, (int) (height * (512.0 / width)), true);

                        } finally {
                            closeSilently(inputStream);
                        }

                    }

                }
            }
        }
        // Reached for unknown keys and for gallery values that are neither decodable files, content
        // URIs nor URLs.
        throw new IllegalArgumentException("Unexpected key: " + image.getKey() + " and value: " + image.getValue());
    }

    /**
     * Accepts null, because the finally blocks run even when the stream was never opened. A close
     * failure is logged rather than rethrown, so it cannot replace the bitmap being returned or
     * the exception already in flight.
     */
    private void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException iox) {
                iox.printStackTrace();
            }
        }
    }
}
