/*
 * Binds the fragment's four view fields from its inflated layout and routes clicks on the adjust
 * button to onStartAdjust; unbind clears those fields and the click listener. findRequiredView
 * throws when an id is absent, so the layout must contain all four views.
 */
package com.zenverio.coach.ui.litesetting;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.zenverio.coach.R;
import com.zenverio.coach.ui.litesetting.widget.LiteAdjustStateView;

public class LiteAdjustFragment_ViewBinding implements Unbinder {
  private LiteAdjustFragment target;

  /**
   * Kept so unbind can detach the click listener even after the target's button field is nulled.
   */
  private View btnAdjustView;

  public LiteAdjustFragment_ViewBinding(final LiteAdjustFragment target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btn_adjust, "field 'btnAdjust' and method 'onStartAdjust'");
    target.btnAdjust = Utils.castView(view, R.id.btn_adjust, "field 'btnAdjust'", Button.class);
    btnAdjustView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onStartAdjust();
      }
    });
    // The state view is looked up and cast to LiteAdjustStateView in one step.
    target.adjustStateView = Utils.findRequiredViewAsType(source, R.id.adjust_state, "field 'adjustStateView'", LiteAdjustStateView.class);
    target.adjustNoticeView = Utils.findRequiredView(source, R.id.notice_view, "field 'adjustNoticeView'");
    target.adjustRunningView = Utils.findRequiredView(source, R.id.running_view, "field 'adjustRunningView'");
  }

  @Override
  public void unbind() {
    LiteAdjustFragment target = this.target;
    // Bindings can be cleared only once; a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnAdjust = null;
    target.adjustStateView = null;
    target.adjustNoticeView = null;
    target.adjustRunningView = null;

    btnAdjustView.setOnClickListener(null);
    btnAdjustView = null;
  }
}
