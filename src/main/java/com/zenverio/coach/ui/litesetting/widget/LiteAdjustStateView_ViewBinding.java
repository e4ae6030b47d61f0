/*
 * Binds LiteAdjustStateView.tvAdjustState to the R.id.tv_adjust_state view under source and clears
 * it on unbind. target is nulled after the first unbind, so a second call throws.
 */
package com.zenverio.coach.ui.litesetting.widget;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenverio.coach.R;

public class LiteAdjustStateView_ViewBinding implements Unbinder {
  private LiteAdjustStateView target;

  public LiteAdjustStateView_ViewBinding(LiteAdjustStateView target, View source) {
    this.target = target;

    // Checks both that the view exists and that it is a TextView, so a missing id or wrong view
    // type fails here at bind time rather than later.
    target.tvAdjustState = Utils.findRequiredViewAsType(source, R.id.tv_adjust_state, "field 'tvAdjustState'", TextView.class);
  }

  @Override
  public void unbind() {
    LiteAdjustStateView target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvAdjustState = null;
  }
}
