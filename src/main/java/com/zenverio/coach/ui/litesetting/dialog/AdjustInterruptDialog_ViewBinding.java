/*
 * Finds the confirm and cancel buttons in the dialog's layout and routes each click to the dialog
 * method of the same name. No fields of the dialog are bound, so only the two button views are
 * kept, letting unbind clear their listeners.
 */
package com.zenverio.coach.ui.litesetting.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenverio.coach.R;

public class AdjustInterruptDialog_ViewBinding implements Unbinder {
  private AdjustInterruptDialog target;

  /**
   * Held only so unbind can remove the confirm click listener.
   */
  private View btnConfirmView;

  /**
   * Held only so unbind can remove the cancel click listener.
   */
  private View btnCancelView;

  public AdjustInterruptDialog_ViewBinding(final AdjustInterruptDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_confirm, "method 'onConfirm'");
    btnConfirmView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onConfirm();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel, "method 'onCancel'");
    btnCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onCancel();
      }
    });
  }

  @Override
  public void unbind() {
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    btnConfirmView.setOnClickListener(null);
    btnConfirmView = null;
    btnCancelView.setOnClickListener(null);
    btnCancelView = null;
  }
}
