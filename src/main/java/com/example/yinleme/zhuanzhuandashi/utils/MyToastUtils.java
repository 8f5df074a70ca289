/*
 * Shows a short toast through the application context, so callers need no activity reference.
 */
package com.example.yinleme.zhuanzhuandashi.utils;

import android.widget.Toast;

import com.example.yinleme.zhuanzhuandashi.App;

public class MyToastUtils {
    public static void showToast(String msg) {
        Toast.makeText(App.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
