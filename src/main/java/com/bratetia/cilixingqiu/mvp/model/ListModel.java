package com.bratetia.cilixingqiu.mvp.model;

import com.bratetia.cilixingqiu.contract.SearchModel;

/**
 * The model behind ListPresenter, which never calls it.
 */
public class ListModel implements SearchModel {
}
