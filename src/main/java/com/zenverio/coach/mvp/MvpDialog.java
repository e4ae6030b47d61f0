/*
 * Title-less dialog base whose subclasses supply only a layout id; onCreate inflates it and binds
 * ButterKnife fields.
 */
package com.zenverio.coach.mvp;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;

import butterknife.ButterKnife;

public abstract class MvpDialog extends Dialog {

    public MvpDialog(Context context) {
        super(context);
    }

    protected abstract int getLayoutResId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before content is set, so this has to
        // come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        ButterKnife.bind(this);
    }
}
