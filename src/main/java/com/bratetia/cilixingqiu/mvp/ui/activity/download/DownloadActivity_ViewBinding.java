/*
 * Butter Knife binding for DownloadActivity: the constructor fills its list, refresh layout and
 * floating button fields from the given root view, and unbind sets them back to null.
 * findRequiredViewAsType looks up each id and checks its type, using the field text in its error.
 * unbind works once; a second call finds target null and throws IllegalStateException.
 */
package com.bratetia.cilixingqiu.mvp.ui.activity.download;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.bratetia.cilixingqiu.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class DownloadActivity_ViewBinding implements Unbinder {
  private DownloadActivity target;

  @UiThread
  public DownloadActivity_ViewBinding(DownloadActivity target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.list_view, "field 'recyclerView'", RecyclerView.class);
    target.refreshLayout = Utils.findRequiredViewAsType(source, R.id.scroll_view, "field 'refreshLayout'", RefreshLayout.class);
    target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.f_region_fab_button, "field 'floatingActionButton'", FloatingActionButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DownloadActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;
    target.refreshLayout = null;
    target.floatingActionButton = null;
  }
}
