package com.bratetia.cilixingqiu.mvp.presenter;

import c.b.b_2;

import com.bratetia.cilixingqiu.contract.BannerModel;
import com.bratetia.cilixingqiu.contract.SearchView;

public final class MainPresenterFactory implements b_2<MainPresenter> {
  /**
   * This only constructs the presenter. MainPresenterInjector must set the four fields afterwards.
   */
  public static MainPresenter newInstance(BannerModel model, SearchView rootView) {
    return new MainPresenter(model, rootView);
  }
}
