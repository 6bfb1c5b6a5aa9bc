package com.solnotra.mesinkasir;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the receipt image in the cache directory, which the FileProvider shares (cache-path).
 */
public class FilePathManager {
    private File file;

    public boolean saveBitmap(Context context, Bitmap bitmap) {
        File dir = new File(context.getCacheDir(), "receipt");
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        file = new File(dir, "receipt.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public File getFile() {
        return file;
    }
}
