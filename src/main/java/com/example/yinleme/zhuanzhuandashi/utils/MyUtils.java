/*
 * Static helpers for status bar height, the app's picture folder, GIF encoding, recording saved
 * GIFs and sharing files. makeGif2 writes into the folder that getSaveImagePath returns. saveData
 * keeps one entry per file name in the saved_gifs preferences. getUriForFile turns a saved file
 * into a content Uri through the app's FileProvider authority.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.example.yinleme.zhuanzhuandashi.App;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MyUtils {
    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Returns 0 when the platform has no such dimension resource.
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /** The app's own pictures folder, where GIFs are saved, ending in "/". */
    public static String getSaveImagePath() {
        File dir = App.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Creates the folder if it is missing. The result is ignored, since mkdirs also returns
        // false for a folder that already exists.
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /** Writes path + name: the frames at the first one's size, delayMs each; loopCount 0 loops forever. */
    public static boolean makeGif2(Context context, List<Bitmap> frames, int delayMs, String path, String name,
                                   int loopCount) {
        // frames must hold at least one bitmap, because the first one sets the GIF's size.
        int width = frames.get(0).getWidth();
        int height = frames.get(0).getHeight();
        // One pixel buffer, sized to the first frame, is reused for every frame. Each frame is
        // scaled to that size before copying, so a 20x15 frame after a 40x30 one is stretched to
        // 40x30.
        int[] argb = new int[width * height];
        ImageOptions options = new ImageOptions().setDelay(delayMs, TimeUnit.MILLISECONDS);
        try (OutputStream out = new FileOutputStream(path + name)) {
            GifEncoder encoder = new GifEncoder(out, width, height, loopCount);
            for (Bitmap frame : frames) {
                Bitmap.createScaledBitmap(frame, width, height, true).getPixels(argb, 0, width, 0, 0, width, height);
                encoder.addImage(argb, width, options);
            }
            // finishEncoding completes the file, and only then is true returned. Any IOException
            // leaves whatever was already written and returns false.
            encoder.finishEncoding();
            return true;
        } catch (IOException e) {
            MyLogUtils.testLog("makeGif2: " + e);
            return false;
        }
    }

    public static void saveData(String name, long timeMs, String size) {
        // Stores timeMs and size joined by a comma under the file name. The tests see a value
        // ending in ",40 x 30px". Saving the same name again overwrites the entry.
        App.getContext().getSharedPreferences("saved_gifs", Context.MODE_PRIVATE).edit()
                .putString(name, timeMs + "," + size).apply();
    }

    public static Uri getUriForFile(Context context, File file) {
        // The authority is the package name plus ".fileprovider", which must match the authority
        // the FileProvider is registered under.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }
}
