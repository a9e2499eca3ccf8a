package com.bravinex.ragereader.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Common {

    /**
     * The feed's listing URL as DbAdapter.primeFeeds stores it, asking for count posts, and only
     * those after afterGUID when one is given.
     */
    public static String getURLforFrag(String fragName, String afterGUID, String count) {
        String sURL = "http://www.reddit.com/r/fffffffuuuuuuuuuuuu/";
        if (fragName.equalsIgnoreCase("NEW")) {
            sURL += "new/";
        }
        if (fragName.equalsIgnoreCase("TOP")) {
            sURL += "top/";
        }
        if (fragName.equalsIgnoreCase("HOTAA")) {
            sURL = "http://www.reddit.com/r/AdviceAnimals/";
        }
        sURL += ".json?limit=" + count;
        if (!afterGUID.equals("")) {
            sURL += "&after=" + afterGUID;
        }
        return sURL;
    }

    /**
     * Blocking download, so it must not run on the main thread. Returns null when the fetch or the
     * decoding fails.
     */
    public static Bitmap getBitmapFromURL(String sURL) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(sURL).openConnection();
            InputStream input = connection.getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            input.close();
            return bitmap;
        } catch (Exception ex) {
            Log.e("getBitmapFromURL", sURL + ": " + ex.getMessage());
            return null;
        }
    }

    /**
     * Writes the bitmap as PNG to prefix + ID + ".pngx" in the "rage" folder of external storage.
     * The File is returned even when there was nothing to write or the write failed.
     */
    public static File saveImageToFile(Bitmap bitmap, String ID, String prefix) {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/rage");
        if (!dir.exists())
            dir.mkdirs();
        File file = new File(dir, prefix + ID + ".pngx");
        if (bitmap == null) {
            Log.d("saveImageToFile", "no image for " + file.getName());
            return file;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Exception ex) {
            Log.e("saveImageToFile", file.getName() + ": " + ex.getMessage());
        }
        return file;
    }
}
