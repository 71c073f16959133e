/*
 * Connects MainActivity's tabLayout and progressBar fields to views found under a source view, and
 * clears them again when unbind is called.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ProgressBar;

import com.bratetia.cilixingqiu.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.flyco.tablayout.CommonTabLayout;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an error naming the field when the id is missing or the
    // view has another type.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.f_region_tbl_tab, "field 'tabLayout'", CommonTabLayout.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.f_region_pb_progress, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // The first unbind sets target to null, so a second call throws instead of clearing again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tabLayout = null;
    target.progressBar = null;
  }
}
