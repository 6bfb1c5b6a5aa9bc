package com.solnotra.mesinkasir.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Upload payload for a product photo: the image as Base64 JPEG plus the item code, picture number,
 * token and language.
 */
public class ProductImage {
    String jwt;
    String imageBase64;
    String itemCode;
    int numPicture;
    String lang;

    /**
     * An IOException (the image or its EXIF data cannot be read) goes to the caller. When an
     * OutOfMemoryError is caught, imageBase64 stays null, but the object is still built.
     */
    public ProductImage(String jwt, String itemCode, String stringUri,
                        int numPicture, Context context) throws IOException {
        this.jwt = jwt;
        this.itemCode = itemCode;
        this.lang = Locale.getDefault().getLanguage();
        this.numPicture = numPicture;
        Uri imageUri = Uri.parse(stringUri);
        Bitmap camBitmap;
        try {
            camBitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(),
                    imageUri);
            // Reads the EXIF Orientation tag from the image stream (a content:// URI has no file
            // path), with 1 as the default when the tag is missing.
            int orientation = new androidx.exifinterface.media.ExifInterface(context.getContentResolver().openInputStream(imageUri)).getAttributeInt("Orientation", 1);
            // EXIF orientation: 6 = rotated 90 degrees, 3 = rotated 180 degrees, 8 = rotated 270 degrees
            switch (orientation) {
                case 6:
                    camBitmap = rotateImage(camBitmap,90);
                    break;
                case 3:
                    camBitmap = rotateImage(camBitmap,180);
                    break;
                case 8:
                    camBitmap = rotateImage(camBitmap,270);
                    break;
                // Any other orientation is left unrotated.
                default:
            }
            SharedPreferences preferences =
                    PreferenceManager.getDefaultSharedPreferences(context);
            // The camera_resolution preference, when true, selects JPEG quality 50 instead of 100.
            boolean lowResolution = preferences.getBoolean("camera_resolution",false);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            if (lowResolution) {
                camBitmap.compress(Bitmap.CompressFormat.JPEG,50,byteArrayOutputStream);
            } else {
                camBitmap.compress(Bitmap.CompressFormat.JPEG,100,byteArrayOutputStream);
            }
            byte[] byteArray = byteArrayOutputStream.toByteArray();
            // Base64.DEFAULT inserts line breaks into the output.
            imageBase64 = Base64.encodeToString(byteArray,Base64.DEFAULT);
        } catch (OutOfMemoryError oome) {
            // Out-of-memory on large bitmaps is shown to the user as a toast instead of crashing
            // the app.
            Toast.makeText(context,oome.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The filter flag in createBitmap smooths the result; the output size follows the rotation, so
     * 90 degrees swaps width and height.
     */
    private Bitmap rotateImage(Bitmap source, float angle) throws OutOfMemoryError {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
