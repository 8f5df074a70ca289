/*
 * Holds the running application instance, set in onCreate, so static helpers can reach a Context.
 * Also holds one static frame list that the picker fills and the save screen reads.
 */
package com.example.yinleme.zhuanzhuandashi;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class App extends Application {
    /** The frames that SaveGifActivity previews and saves; it recycles and clears them when destroyed. */
    public static List<Bitmap> bitmapList2 = new ArrayList<>();

    private static App app;

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }

    public static Context getContext() {
        return app;
    }
}
