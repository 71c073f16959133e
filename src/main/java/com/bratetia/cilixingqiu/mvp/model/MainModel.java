package com.bratetia.cilixingqiu.mvp.model;

import com.bratetia.cilixingqiu.contract.BannerModel;

/**
 * The model behind MainPresenter, which never calls it.
 */
public class MainModel implements BannerModel {
}
