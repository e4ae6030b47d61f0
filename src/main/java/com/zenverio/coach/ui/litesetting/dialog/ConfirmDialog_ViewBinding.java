/*
 * Binds the dialog's title, detail and confirm-button fields from its layout and routes confirm
 * clicks to onConfirm; unbind nulls the three fields and removes the listener. Every lookup is
 * required, so a missing id throws while binding.
 */
package com.zenverio.coach.ui.litesetting.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenverio.coach.R;

public class ConfirmDialog_ViewBinding implements Unbinder {
  private ConfirmDialog target;

  private View btnConfirmView;

  public ConfirmDialog_ViewBinding(final ConfirmDialog target, View source) {
    this.target = target;

    View view;
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.tvDetail = Utils.findRequiredViewAsType(source, R.id.tv_detail, "field 'tvDetail'", TextView.class);
    // One lookup serves both the btConfirm field and the click handler.
    view = Utils.findRequiredView(source, R.id.btn_confirm, "field 'btConfirm' and method 'onConfirm'");
    target.btConfirm = Utils.castView(view, R.id.btn_confirm, "field 'btConfirm'", Button.class);
    btnConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm();
      }
    });
  }

  @Override
  public void unbind() {
    // A local copy keeps the target reachable for clearing its fields after this.target is nulled,
    // and a second unbind call throws.
    ConfirmDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvDetail = null;
    target.btConfirm = null;

    // The saved view lets the listener be removed even though btConfirm was already nulled.
    btnConfirmView.setOnClickListener(null);
    btnConfirmView = null;
  }
}
