/*
 * Binds LiteAdjustRunningView.ivRing to the R.id.ring view under source and clears it on unbind.
 * target is nulled after the first unbind, so a second call throws.
 */
package com.zenverio.coach.ui.litesetting.widget;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenverio.coach.R;

public class LiteAdjustRunningView_ViewBinding implements Unbinder {
  private LiteAdjustRunningView target;

  public LiteAdjustRunningView_ViewBinding(LiteAdjustRunningView target, View source) {
    this.target = target;

    // A required view: if source has no R.id.ring, the lookup throws instead of leaving ivRing
    // null.
    target.ivRing = Utils.findRequiredView(source, R.id.ring, "field 'ivRing'");
  }

  @Override
  public void unbind() {
    LiteAdjustRunningView target = this.target;
    // Guards against a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivRing = null;
  }
}
