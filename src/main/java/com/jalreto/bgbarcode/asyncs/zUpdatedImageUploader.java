/*
 * Posts form fields and one or more images as a multipart request to the first execute argument. A
 * token is given to MultipartUtility, and the response text is returned, or an empty string after
 * an IOException. Every image is sent under the field name "files". Images that must be decoded go
 * through getPhoto and decodeImagePath: they are scaled to a width of 512 with the aspect ratio
 * kept, compressed to JPEG at quality 100, written to a temporary file, sent and then deleted.
 * This class does not rotate or crop images, and it shows nothing on screen; onPostExecute only
 * logs the result.
 */
package com.jalreto.bgbarcode.asyncs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.jalreto.bgbarcode.models.KeyValuePair;
import com.jalreto.bgbarcode.util.MultipartUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class zUpdatedImageUploader extends AsyncTask<String, Void, String> {

    protected Context context;
    /**
     * Passed to MultipartUtility even when null, as the first constructor leaves it.
     */
    private String token;
    /**
     * The constructors set either image or images, never both. doInBackground handles whichever is
     * non-null.
     */
    private KeyValuePair<String, String> image;
    private List<KeyValuePair<String, String>> paramList;
    private List<KeyValuePair<String, String>> images;

    private String url;
    private File photo;

    /**
     * token stays null here.
     */
    public zUpdatedImageUploader(Context context, List<KeyValuePair<String, String>> paramList, KeyValuePair<String, String> image) {
        this.context = context;
        this.paramList = paramList;
        this.image = image;
    }

    public zUpdatedImageUploader(Context context, String token, List<KeyValuePair<String, String>> paramList, KeyValuePair<String, String> image) {
        this.context = context;
        this.paramList = paramList;
        this.token = token;
        this.image = image;
    }

    /**
     * The list form, where each entry's key chooses the decoding route if the value is not an
     * existing file.
     */
    public zUpdatedImageUploader(Context context, String token, List<KeyValuePair<String, String>> paramList,
                                 List<KeyValuePair<String, String>> images) {
        this.context = context;
        this.paramList = paramList;
        this.token = token;
        this.images = images;
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected void onPostExecute(String result) {
        Log.e("PICS", "PICS: " + result);
    }

    @Override
    protected String doInBackground(String... params) {
        // execute must get at least one argument; the first is the target address.
        url = params[0];
        try {
            // The token is passed as given, including null.
            MultipartUtility multipart = new MultipartUtility(url, "UTF-8", token);

            if (paramList != null) {
                for (int i = 0; i < paramList.size(); i++) {
                    multipart.addFormField(paramList.get(i).getKey(), paramList.get(i).getValue());
                }
            }

            // The single image is decoded to a temporary JPEG, sent and deleted.
            if (image != null) {
                // Index 0 gives the temporary file its name. A decoding failure throws and the
                // request is abandoned.
                File tempPhoto = getPhoto(0, image);
                multipart.addFilePart("files", tempPhoto);
                tempPhoto.delete();
            }

            if(images != null) {
                // Each value that is a file path is sent unchanged. Any other value, such as a
                // gallery content address, is sent as a temporary JPEG decoded by its key.
                // Every file goes under the same field "files", in list order.
                for (KeyValuePair<String, String> kp : images) {
                    File imageFile = new File(kp.getValue());
                    // isFile is false for content or web addresses and for paths that do not
                    // exist, so all of these go through decoding.
                    boolean decoded = !imageFile.isFile();
                    // indexOf returns the first element equal to kp. Each temporary file is sent
                    // and deleted before the next one is written, so a repeated index reuses the
                    // same name rather than overwriting a file still in use.
                    if (decoded) imageFile = getPhoto(images.indexOf(kp), kp);
                    multipart.addFilePart("files", imageFile);
                    // Only files this task created are deleted; the caller's own files are left in
                    // place.
                    if (decoded) imageFile.delete();
                }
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
            // The name is the identity hash followed by the index: hash 12345 and index 2 give
            // "123452_temp.jpg".
            photo = new File(Environment.getExternalStorageDirectory(), "" + System.identityHashCode(this) + index + "_temp.jpg");
            byte[] bytes = decodeImagePath(imagePath);
            // An image that cannot be decoded fails the upload, as a failed write does.
            if (bytes == null) throw new IOException("The image could not be decoded: " + imagePath.getValue());
            try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
                out.write(bytes);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown so the failure aborts doInBackground.
            throw e;
        }
        return photo;
    }

    /**
     * Chooses a route by key, as in the list and single-image uses. "key_image_camera" reads
     * through MediaStore. "key_image_gallery" decodes a path and falls back to a content or web
     * address when no bitmap results. Any other key returns null.
     */
    private byte[] decodeImagePath(KeyValuePair<String, String> imagePath) {
        // Fixed output width; images narrower than this are enlarged, e.g. a width of 256 gives a
        // scale factor of 2.
        int stdWidth = 512;
        try {
            if (imagePath.getKey().equals("key_image_camera")) {
                // The value is parsed as a Uri unchanged, so it must already carry its scheme.
                Bitmap originalImage = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(imagePath.getValue()));
                double origHeight = originalImage.getHeight();
                double origWidth = originalImage.getWidth();
                double scaleFactor = stdWidth / origWidth;
                double newHeight = origHeight * scaleFactor;
                // The height is truncated: 3000×2000 scales by 512/3000 to 341.33, which becomes
                // 341.
                Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, stdWidth, (int) newHeight, true);

                // Recycled before compress, unless scaling returned the same bitmap (a source
                // already 512 wide). Only tempImage is used from here on.
                if (tempImage != originalImage) originalImage.recycle();

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                tempImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                return out.toByteArray();
            } else if (imagePath.getKey().equals("key_image_gallery")) {
                try {
                    // A path that cannot be decoded gives null, and getHeight then throws the
                    // NullPointerException handled below.
                    Bitmap originalImage = BitmapFactory.decodeFile(imagePath.getValue());
                    double origHeight = originalImage.getHeight();
                    double origWidth = originalImage.getWidth();
                    double scaleFactor = stdWidth / origWidth;
                    double newHeight = origHeight * scaleFactor;
                    Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, stdWidth, (int) newHeight, true);

                    if (tempImage != originalImage) originalImage.recycle();

                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    tempImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    return out.toByteArray();

                } catch (NullPointerException e) {
                    // The path could not be decoded as a local file; try it as a content or web address
                    String imagestr = imagePath.getValue();
                    // Content and web addresses are retried. Other values fall through to null.
                    if (imagestr.startsWith("content://")) {
                        InputStream is = null;
                        try {
                            Bitmap originalImage;
                            is = context.getContentResolver().openInputStream(Uri.parse(imagestr));
                            // A null decode throws at getHeight, and the catch below turns it into
                            // the null return.
                            originalImage = BitmapFactory.decodeStream(is);
                            double origHeight = originalImage.getHeight();
                            double origWidth = originalImage.getWidth();
                            double scaleFactor = stdWidth / origWidth;
                            double newHeight = origHeight * scaleFactor;
                            Bitmap tempImage = Bitmap.createScaledBitmap(originalImage, stdWidth, (int) newHeight, true);

                            if (tempImage != originalImage) originalImage.recycle();

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            tempImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                            return out.toByteArray();

                        } catch (FileNotFoundException | NullPointerException fe) {
                            fe.printStackTrace();
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                            } catch (IOException io) {
                                io.printStackTrace();
                            }
                        }
                    } else if (imagestr.startsWith("http")) {
                        URL url;
                        try {
                            url = new URL(imagestr);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();

                            Bitmap tempImage;
                            InputStream input = connection.getInputStream();
                            // A response that cannot be decoded gives null, which throws at
                            // getHeight and is caught below.
                            tempImage = BitmapFactory.decodeStream(input);
                            input.close();
                            connection.disconnect();
                            double origHeight = tempImage.getHeight();
                            double origWidth = tempImage.getWidth();
                            double scaleFactor = stdWidth / origWidth;
                            double newHeight = origHeight * scaleFactor;
                            tempImage = Bitmap.createScaledBitmap(tempImage, stdWidth, (int) newHeight, true);

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            tempImage.compress(Bitmap.CompressFormat.JPEG, 100, out);

                            return out.toByteArray();

                        } catch (IOException | NullPointerException e1) {
                            e1.printStackTrace();
                        }

                    }
                }
            }
        } catch (IOException e2) {
            // Catches the IOException from MediaStore.getBitmap on the camera route.
            e2.printStackTrace();
        }

        // Every failed route ends here, and getPhoto turns the null into an IOException.
        Log.e("PICS", "Somehow the image could not be obtained! Decoding image resulted in a null value.");

        return null;
    }
}
