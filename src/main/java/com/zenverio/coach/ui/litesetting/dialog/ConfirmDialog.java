/*
 * Single-button dialog with a title and a detail line; confirming runs an optional listener and
 * then dismisses. setTitle is overridden to write into the layout's own title TextView rather than
 * the window title.
 */
package com.zenverio.coach.ui.litesetting.dialog;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.zenverio.coach.R;
import com.zenverio.coach.mvp.MvpDialog;

public class ConfirmDialog extends MvpDialog {

    @BindView(R.id.tv_title)
    TextView tvTitle;
    @BindView(R.id.tv_detail)
    TextView tvDetail;
    @BindView(R.id.btn_confirm)
    Button btConfirm;
    private ConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.view_dialog_adjust_finish;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * tvDetail comes from the bound layout; the fragment calls this and setTitle only after
     * show().
     */
    public void setDetailText(CharSequence text) {
        tvDetail.setText(text);
    }

    @OnClick(R.id.btn_confirm)
    void onConfirm() {
        // The listener is optional; without one the button only dismisses.
        if (listener != null) {
            listener.onConfirm();
        }
        dismiss();
    }

    @Override
    public void setTitle(CharSequence text) {
        tvTitle.setText(text);
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
