/*
 * Base activity that builds its presenter in onCreate through the subclass's createPresenter. It
 * also offers a loading dialog, created on the first showDialog call and reused afterwards.
 * dismissDialog does nothing if the dialog was never shown.
 */
package com.example.yinleme.zhuanzhuandashi.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.example.yinleme.zhuanzhuandashi.R;

public abstract class BaseActivity<P extends BasePresent> extends Activity {
    protected P mPresenter;
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPresenter = createPresenter();
    }

    protected abstract P createPresenter();

    public void showDialog() {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading));
        }
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
