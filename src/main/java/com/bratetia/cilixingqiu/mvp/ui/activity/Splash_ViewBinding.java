/*
 * Binds Splash's ivCover field to the required image view under a source view and clears it on
 * unbind.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import com.bratetia.cilixingqiu.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Splash_ViewBinding implements Unbinder {
  private Splash target;

  @UiThread
  public Splash_ViewBinding(Splash target, View source) {
    this.target = target;

    // Fails with an error naming the field if iv_cover is missing or is not an ImageView.
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'ivCover'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Splash target = this.target;
    // target is nulled by the first call, so calling unbind again throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.ivCover = null;
  }
}
