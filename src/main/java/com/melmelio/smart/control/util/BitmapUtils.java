/*
 * Imports a picture from a content Uri into the app-private files directory, shrinks and
 * re-orients it, and deletes stored pictures nobody references. compress calls copy to make a
 * timestamp-named .jpg, asks getInSampleSize for a decode scale, applies the EXIF orientation,
 * then overwrites that same file as JPEG. cleanUp later deletes each .jpg there whose file Uri
 * string is absent from the image column of the devices and groups tables.
 */
package com.melmelio.smart.control.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.melmelio.core.db.DatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class BitmapUtils {

    public static final String JPEG_EXTENSION = ".jpg";

    /**
     * Doubles the sample size, starting from options.inSampleSize (which must be at least 1),
     * until the larger side divided by it is at most twice the larger requested side. Example:
     * 4000x3000 with 720 requested gives a limit of 1440, so 1 and 2 step on to 4, since 4000/4 =
     * 1000.
     */
    public static int getInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int maxSize = Math.max(reqWidth, reqHeight);

        int max = Math.max(options.outWidth, options.outHeight);
        int inSampleSize = options.inSampleSize;

        while ((max / inSampleSize) > (maxSize * 2)) {
            inSampleSize *= 2;
        }

        return inSampleSize;
    }

    /**
     * Overwrites any file named dest and returns it; returns null when the resolver gives no
     * stream or a read or write fails.
     */
    public static File copy(Context context, Uri source, String dest) {
        try {
            try (InputStream in = context.getContentResolver().openInputStream(source)) {
                if (in == null) {
                    return null;
                }

                try (FileOutputStream out = context.openFileOutput(dest, Context.MODE_PRIVATE)) {
                    byte[] buffer = new byte[1024];
                    int len;
                    while ((len = in.read(buffer)) > 0) {
                        out.write(buffer, 0, len);
                    }
                }
            }

            return context.getFileStreamPath(dest);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Uri compress(Context context, Uri source) {
        // The millisecond timestamp keeps imports in separate files, and the .jpg suffix is what
        // cleanUp selects on.
        File file = copy(context, source, System.currentTimeMillis() + JPEG_EXTENSION);
        if (file == null) {
            return null;
        }

        String path = file.getAbsolutePath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // This pass only fills outWidth and outHeight for getInSampleSize, which doubles from the
        // 1 set above.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        options.inSampleSize = getInSampleSize(options, 720, 720);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // The copied file stays on disk here until cleanUp finds it unreferenced.
        if (bitmap == null) {
            return null;
        }

        try {
            // Orientation must be read before the file is overwritten below, because
            // Bitmap.compress writes no EXIF data.
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
                matrix.setScale(-1, 1);
            } else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
                // A vertical flip is built as a half turn followed by a horizontal mirror.
                matrix.setRotate(180);
                matrix.postScale(-1, 1);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.setRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.setRotate(270);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.setRotate(90);
            }
            if (!matrix.isIdentity()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Writing over the copy means the returned Uri names the file copy created.
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();

            return Uri.fromFile(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A stored value keeps its file only if it equals Uri.fromFile(file).toString(), the form
     * compress returns.
     */
    public static void cleanUp(Context context) {
        ArrayList<String> list = new ArrayList<>();

        DatabaseHelper helper = DatabaseHelper.getInstance(context.getApplicationContext());

        Cursor cursor = helper.query(
                "devices",
                new String[]{"image"},
                "image IS NOT NULL",
                null,
                null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        cursor = helper.query(
                "groups",
                new String[]{"image"},
                "image IS NOT NULL",
                null,
                null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("image")));
        }
        cursor.close();

        helper.close();

        File[] array = context.getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String filename) {
                return filename.endsWith(JPEG_EXTENSION);
            }
        });
        if (array != null) {
            for (File file : array) {
                Uri uri = Uri.fromFile(file);
                if (!list.contains(uri.toString())) {
                    file.delete();
                }
            }
        }
    }
}
