/*
 * Two-button dialog that dismisses itself and then reports cancel or confirm to the listener given
 * at construction.
 */
package com.zenverio.coach.ui.litesetting.dialog;

import android.content.Context;

import butterknife.OnClick;

import com.zenverio.coach.R;
import com.zenverio.coach.mvp.MvpDialog;

public class AdjustInterruptDialog extends MvpDialog {

    private AdjustInterruptListener listener;

    public AdjustInterruptDialog(Context context, AdjustInterruptListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_dialog_adjust_interrupted;
    }

    @OnClick(R.id.btn_cancel)
    void onCancel() {
        dismiss();
        // The listener is called without a null check, so the constructor must receive a non-null
        // one.
        listener.onCancel();
    }

    @OnClick(R.id.btn_confirm)
    void onConfirm() {
        dismiss();
        listener.onConfirm();
    }

    public interface AdjustInterruptListener {
        void onConfirm();

        void onCancel();
    }
}
