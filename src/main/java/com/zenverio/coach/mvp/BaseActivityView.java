/*
 * Base activity that sets the layout, binds views with ButterKnife, and then runs the bindMVP and
 * initViews hooks in that fixed order during onCreate. It unbinds the views again in onDestroy.
 */
package com.zenverio.coach.mvp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BaseActivityView extends AppCompatActivity implements MvpContract.BaseView {

    private Unbinder unbinder;

    public void bindMVP() {
    }

    protected int getLayoutResId() {
        return -1;
    }

    protected void initViews() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -1 means no layout, so setContentView is skipped.
        if (getLayoutResId() != -1) {
            setContentView(getLayoutResId());
        }
        // Views are bound before bindMVP and initViews, so both hooks can use the bound fields.
        unbinder = ButterKnife.bind(this);
        bindMVP();
        initViews();
    }

    @Override
    protected void onDestroy() {
        if (unbinder != null) {
            unbinder.unbind();
        }
        super.onDestroy();
    }
}
