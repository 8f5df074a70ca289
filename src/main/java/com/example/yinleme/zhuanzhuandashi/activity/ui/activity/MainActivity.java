/*
 * Asks the system picker for one or more images as soon as it starts. It decodes each returned
 * image at a reduced size and appends it to the shared App.bitmapList2. If the list is then
 * non-empty, it opens SaveGifActivity with tag "image". The launcher always finishes once a result
 * arrives, whether the pick succeeded, was cancelled or decoded nothing. This class only appends
 * to the list and never clears it, so the list keeps whatever it already held.
 */
package com.example.yinleme.zhuanzhuandashi.activity.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.example.yinleme.zhuanzhuandashi.App;
import com.example.yinleme.zhuanzhuandashi.activity.ui.activity.kt.SaveGifActivity;
import com.example.yinleme.zhuanzhuandashi.utils.MyLogUtils;

import java.io.IOException;
import java.io.InputStream;

/** The launcher: picks images, decodes them into App.bitmapList2 and opens SaveGifActivity. */
public class MainActivity extends Activity {
    /** Longest side, in pixels, that a picked image is scaled down to (by halving) on decoding. */
    private static final int MAX_SIDE = 1080;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(pick, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            // Multiple picks arrive in ClipData. A single pick may come only through getData,
            // which is handled below when there is no clip.
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
                decode(clip.getItemAt(i).getUri());
            }
            if (clip == null && data.getData() != null) {
                decode(data.getData());
            }
            if (!App.bitmapList2.isEmpty()) {
                startActivity(new Intent(this, SaveGifActivity.class).putExtra("tag", "image"));
            }
        }
        finish();
    }

    /** Adds the image to App.bitmapList2 unless it can't be read. */
    private void decode(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass fills only outWidth and outHeight, so the stream has to be opened a
        // second time for the pixels.
        options.inJustDecodeBounds = true;
        try {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles the sample size until the longest side fits. For a 4000x3000 image the
            // longest side goes 4000, 2000, 1000, so inSampleSize ends at 4 and the bitmap is
            // about 1000x750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                options.inSampleSize *= 2;
            }
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                // decodeStream returns null for data it cannot decode, so such images are skipped
                // without any message.
                if (bitmap != null) {
                    App.bitmapList2.add(bitmap);
                }
            }
        } catch (IOException e) {
            MyLogUtils.testLog("decode " + uri + ": " + e);
        }
    }
}
