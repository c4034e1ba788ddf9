/*
 * Uploads one optional image together with form fields as a multipart request to the address given
 * as the first argument of execute, and returns the response text, or an empty string after an
 * IOException. doInBackground sends the form fields first and then the image. For the image,
 * getPhoto calls decodeImagePath, writes the JPEG bytes it gets to a temporary file in external
 * storage, and records that file in the shared photo field. doInBackground then sends that file
 * under the name in key and deletes it. The image is scaled to screen width, turned by its EXIF
 * orientation and cropped to a square. A progress dialog may be shown on the UI thread in
 * onPreExecute and closed in onPostExecute.
 */
package com.jalreto.bgbarcode.asyncs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.jalreto.bgbarcode.models.KeyValuePair;
import com.jalreto.bgbarcode.util.ExifUtility;
import com.jalreto.bgbarcode.util.MultipartUtility;
import com.jalreto.bgbarcode.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageUploader extends AsyncTask<String, Void, String> {

    protected Context context;

    private List<KeyValuePair<String, String>> headers;
    private List<KeyValuePair<String, String>> paramList;
    private KeyValuePair<String, String> image;

    private String url;
    /**
     * Form field name for the image part; every constructor overwrites this empty default.
     */
    private String key = "";
    /**
     * Assigned only when shouldShowProgressDialog is set, and onPostExecute dismisses it under the
     * same check.
     */
    private Dialog progressDialog;
    private boolean shouldShowProgressDialog;
    /**
     * The temporary file most recently written by getPhoto, which also returns it.
     */
    private File photo;

    /**
     * Starts with an empty header list rather than null, so doInBackground builds MultipartUtility
     * with headers. No dialog is shown.
     */
    public ImageUploader(Context context, List<KeyValuePair<String, String>> paramList,
                         KeyValuePair<String, String> image, String key){
        this.context = context;
        this.paramList = paramList;
        this.image = image;
        this.key = key;
        headers = new ArrayList<>();
    }

    /**
     * Same as the first constructor, but the caller decides whether the progress dialog appears.
     */
    public ImageUploader(Context context, List<KeyValuePair<String, String>> paramList,
                         KeyValuePair<String, String> image, String key,
                         boolean shouldShowProgressDialog){
        this.context = context;
        this.paramList = paramList;
        this.image = image;
        this.key = key;
        headers = new ArrayList<>();
        this.shouldShowProgressDialog = shouldShowProgressDialog;
    }

    /**
     * The headers may be null, in which case doInBackground uses the MultipartUtility constructor
     * without headers. shouldShowProgressDialog keeps its default of false, so no dialog is shown.
     */
    public ImageUploader(Context context, List<KeyValuePair<String, String>> paramList,
                         List<KeyValuePair<String, String>> headers,
                         KeyValuePair<String, String> image, String key){
        this.context = context;
        this.paramList = paramList;
        this.headers = headers;
        this.image = image;
        this.key = key;
    }

    @Override
    protected void onPreExecute() {
        if(shouldShowProgressDialog) {
            // Indeterminate dialog with no title. Cancelling it only closes it, because nothing
            // here ties the dialog to the task.
            progressDialog = ProgressDialog.show(context, null, "Please wait ...", true);
            progressDialog.setCancelable(true);
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // result is the response text, or "" when doInBackground caught an IOException.
        Log.e("PICS", "PICS: " + result);
        if(shouldShowProgressDialog) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // execute must get at least one argument; any arguments after the first are ignored.
        url = params[0];
        try {
            MultipartUtility multipart;
            // headers is null only when the third constructor was given null.
            if(headers != null){
                multipart = new MultipartUtility(url, "UTF-8", headers);
            } else {
                multipart = new MultipartUtility(url,"UTF-8");
            }

            // Fields are written in list order, before any file part.
            if(paramList != null) {
                for (int i = 0; i < paramList.size(); i++) {
                    multipart.addFormField(paramList.get(i).getKey(), paramList.get(i).getValue());
                }
            }

            if(image != null) {
                // Index 0 fixes the temporary name. An image that cannot be decoded makes getPhoto
                // throw, which skips the upload and returns "".
                File tempPhoto = getPhoto(0, image);
                multipart.addFilePart(key, tempPhoto);
                // the temporary JPEG has been sent
                tempPhoto.delete();
            }

            return multipart.finish().toString();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return "";
    }

    private File getPhoto(int index, KeyValuePair<String, String> imagePath) throws IOException {
        // Save to external storage
        try {
            // The name is the instance's identity hash followed by the index, e.g. hash 12345 and
            // index 0 give "123450_temp.jpg".
            photo = new File(Environment.getExternalStorageDirectory(), "" + System.identityHashCode(this) + index + "_temp.jpg");
            byte[] bytes = decodeImagePath(imagePath);
            // An image that cannot be decoded fails the upload, as a failed write does.
            if (bytes == null) throw new IOException("The image could not be decoded: " + imagePath.getValue());
            // try-with-resources closes the stream even when the write throws.
            try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
                out.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so doInBackground stops before adding a file part.
            throw e;
        }
        return photo;
    }

    /**
     * Chooses a decoding route by the pair's key. "key_image_camera" reads through MediaStore.
     * "key_image_gallery" decodes a file path, and if that yields no bitmap it retries the value
     * as a content address or a web address. Every other key returns null. Each successful route
     * scales the image, turns it, crops it to a square and compresses it to JPEG at quality 100.
     */
    private byte[] decodeImagePath(KeyValuePair<String, String> imagePath) {
        int reqWidth = Util.getScreenWidth(context);
        try {
            if(imagePath.getKey().equals("key_image_camera")) {
                Bitmap originalImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse("file://" + imagePath.getValue()));
                // Keeps the aspect ratio at screen width, truncating the height: a 3000×4000 image
                // on a 1080-wide screen gives 1080×1440.
                Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, reqWidth, (int) (originalImage.getHeight() * ((float) reqWidth / (float) originalImage.getWidth())), true);
                // Turning happens after scaling. A 90° turn therefore makes the output width equal
                // to the scaled height. A null matrix from setRotate is accepted by createBitmap
                // and leaves the image unturned.
                Matrix m = setRotate(tempImage, imagePath.getValue());
                Bitmap rotatedImage = Bitmap.createBitmap(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), m, true);

                // The side length comes from Util. extractThumbnail scales and crops around the
                // centre, and OPTIONS_RECYCLE_INPUT recycles the turned bitmap it was given.
                int croppedWidth = Util.getSquareCropDimensionForBitmap(rotatedImage);
                rotatedImage = ThumbnailUtils.extractThumbnail(rotatedImage, croppedWidth, croppedWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                byte[] bytearray = out.toByteArray();

                // The original is recycled only after compression, once its pixels are no longer
                // needed.
                originalImage.recycle();

                return bytearray;
            } else if(imagePath.getKey().equals("key_image_gallery")) {
                try {
                    // decodeFile returns null for a path it cannot decode, so getHeight throws the
                    // NullPointerException that starts the fallback below.
                    Bitmap originalImage = BitmapFactory.decodeFile(imagePath.getValue());
                    Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, reqWidth, (int) (originalImage.getHeight() * ((float) reqWidth / (float) originalImage.getWidth())), true);
                    Matrix m = setRotate(tempImage, imagePath.getValue());

                    Bitmap rotatedImage = Bitmap.createBitmap(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), m, true);
                    int croppedWidth = Util.getSquareCropDimensionForBitmap(rotatedImage);
                    rotatedImage = ThumbnailUtils.extractThumbnail(rotatedImage, croppedWidth, croppedWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    byte[] bytearray = out.toByteArray();

                    // The orientation read from the output bytes is only logged and does not
                    // change the returned bytes.
                    Log.e("PICTURE","ImageUploader.decodeImagePath: " +
                            "EXIF.Orientation" +
                            "  "
                            + ExifUtility.getOrientation(bytearray)
                            );

                    originalImage.recycle();

                    return bytearray;

                } catch (NullPointerException e){
                    // The path could not be decoded as a local file; try it as a content or web address
                    String imagestr = imagePath.getValue();
                    // Content and web addresses are retried. Any other value falls through to the
                    // null return.
                    if (imagestr.startsWith("content://")) {
                        // Declared outside the try so that finally can close it on every path.
                        InputStream is = null;
                        try {
                            Bitmap originalImage;
                            is = context.getContentResolver().openInputStream(Uri.parse(imagestr));
                            // A null decode throws NullPointerException at getHeight, which the
                            // catch below handles.
                            originalImage = BitmapFactory.decodeStream(is);
                            Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, reqWidth, (int) (originalImage.getHeight() * ((float) reqWidth / (float) originalImage.getWidth())), true);
                            // setRotate opens the string as a file path. If it cannot read a
                            // content address, the null matrix leaves the image unturned.
                            Matrix m = setRotate(tempImage, imagePath.getValue());
                            Bitmap rotatedImage = Bitmap.createBitmap(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), m, true);
                            int croppedWidth = Util.getSquareCropDimensionForBitmap(rotatedImage);
                            rotatedImage = ThumbnailUtils.extractThumbnail(rotatedImage, croppedWidth, croppedWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                            byte[] bytearray = out.toByteArray();

                            originalImage.recycle();

                            return bytearray;

                        } catch (FileNotFoundException | NullPointerException fe) {
                            fe.printStackTrace();
                        } finally {
                            try {
                                if(is != null){
                                    is.close();
                                }
                            } catch (IOException io){
                                io.printStackTrace();
                            }
                        }
                    }else if(imagestr.startsWith("http")) {
                        URL url;
                        try {
                            url = new URL(imagestr);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();

                            Bitmap originalImage;
                            InputStream input = connection.getInputStream();
                            // The stream and connection are closed right after decoding, before
                            // the bitmap is processed.
                            originalImage = BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                            Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, reqWidth, (int) (originalImage.getHeight() * ((float) reqWidth / (float) originalImage.getWidth())), true);
                            Matrix m = setRotate(tempImage, imagePath.getValue());
                            Bitmap rotatedImage = Bitmap.createBitmap(tempImage, 0, 0, tempImage.getWidth(), tempImage.getHeight(), m, true);
                            int croppedWidth = Util.getSquareCropDimensionForBitmap(rotatedImage);
                            rotatedImage = ThumbnailUtils.extractThumbnail(rotatedImage, croppedWidth, croppedWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            rotatedImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                            byte[] bytearray = out.toByteArray();

                            originalImage.recycle();

                            return bytearray;

                        } catch (IOException | NullPointerException e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            }
        } catch(IOException e2){
            e2.printStackTrace();
        }

        // Every failed route ends here, and getPhoto turns the null into an IOException.
        Log.e("PICS", "Somehow the image could not be obtained! Decoding image resulted in a null value.");

        return null;
    }

    // Builds a rotation matrix from the EXIF orientation of the file; null if the EXIF data can't be read
    private Matrix setRotate(Bitmap bm, String path){
        try {
            // The orientation comes from the file at path, not from the bitmap's pixels.
            ExifInterface exif = new ExifInterface(path);
            // ORIENTATION_UNDEFINED is returned when the tag is absent. Every value other than the
            // three rotations, including the mirrored ones, leaves the identity matrix.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("PICTURE", "Exif(start): " + orientation);

            Matrix m = new Matrix();
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                // The three rotation tags map to 90, 180 and 270 degrees. createBitmap fits the
                // turned result into new bounds.
                m.postRotate(90);
                Log.d("PICTURE", "Exif(new): " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180){
                m.postRotate(180);
                Log.d("PICTURE", "Exif(new): " + orientation);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270){
                m.postRotate(270);
                Log.d("PICTURE", "Exif(new): " + orientation);
            }

            return m;
        } catch (IOException e) {
            e.printStackTrace();
            // A null matrix means no rotation for the caller.
            return null;
        }
    }
}
