/*
 * Binds BleActivity's progress bar from its view tree, and clears that binding again when unbind
 * is called.
 */
package com.zenverio.coach.ui.ble;

import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.zenverio.coach.R;

public class BleActivity_ViewBinding implements Unbinder {
  private BleActivity target;

  public BleActivity_ViewBinding(BleActivity target, View source) {
    this.target = target;

    // Fails at bind time if the layout has no progressBar view of that type.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progressBar, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    BleActivity target = this.target;
    // A second unbind throws, because the target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.progressBar = null;
  }
}
